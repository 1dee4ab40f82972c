/*
 * Builds the Java source of a $EventAccessorMap class in the events subpackage of mainPackage,
 * holding one static HashMap from class to class. Its static block first copies in the maps of the
 * classes the module package search returns, then runs the caller's accessorsSource statements.
 */
package ly.img.android.processor

import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment

/**
 * Writes the $EventAccessorMap class, which maps each model class to its event set class.
 */
internal class OnEventsProcessor {

    companion object {
        private const val ACCESSOR_MAP_CLASS_NAME = "\$EventAccessorMap"

        @JvmStatic
        fun createAccessorMapSource(
                modulePackages: ArrayList<String>,
                processingEnv: ProcessingEnvironment,
                mainPackage: String,
                accessorsSource: String,
                roundEnvironment: RoundEnvironment
        ): String {
            // The maps of the module packages are copied in first, in module package order.
            var modulesSource = ""
            // Each result is spliced in as a class name whose classAccessorsMap field is read, in
            // the order the search returns them.
            StateEventsProcessor.searchClassSource(
                    modulePackages,
                    processingEnv,
                    roundEnvironment,
                    "events",
                    ACCESSOR_MAP_CLASS_NAME
            ).forEach {
                modulesSource += """
            |        classAccessorsMap.putAll($it.classAccessorsMap);"""
            }

            // Module entries are put before accessorsSource runs, so the main package's own entry
            // replaces a module's for the same class.
            return """
            |package $mainPackage${StateEventsProcessor.EVENT_PACKAGE_SUFFIX};
            |public class $ACCESSOR_MAP_CLASS_NAME {
            |    public static final java.util.Map<Class<?>, Class<?>> classAccessorsMap = new java.util.HashMap<>();
            |    static {$modulesSource
            |        $accessorsSource
            |    }
            |}
            """
        }
    }
}
