/*
 * Runs as an annotation processor that, in a round whose root elements include the app's
 * BuildConfig, generates an IMGLYEvents dispatcher class in the main package and one event-call
 * class per event in ly.img.android.events. The main package comes from BuildConfig. Module
 * packages come from a shared list file under build/pesdk and from PACKAGE__ string resources of
 * the merged R class, and the main package is appended to that file when missing. Events are
 * gathered from IMGLYEvents constants in those packages, from @LegacyEvent and @ImglyEvents
 * fields, and from enum constants of @StateEvents types, all deduplicated by name in one set. init
 * must run before process, and process fills modulePackages before the source builders read it.
 */
package ly.img.android.processor

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.Filer
import javax.annotation.processing.Messager
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedAnnotationTypes
import javax.annotation.processing.SupportedOptions
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion
import javax.lang.model.element.Element
import javax.lang.model.element.ElementKind
import javax.lang.model.element.Modifier
import javax.lang.model.element.TypeElement
import javax.lang.model.element.VariableElement
import javax.lang.model.util.ElementFilter

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.LegacyEvent
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.annotations.StateEvents

/**
 * Collects the state events of all known module packages and generates the IMGLYEvents dispatcher class
 * together with one $EventCall_ class per event.
 */
@SupportedAnnotationTypes(
        "ly.img.android.pesdk.annotations.LegacyEvent",
        "ly.img.android.pesdk.annotations.ImglyEvents",
        "ly.img.android.pesdk.annotations.StateEvents",
        "ly.img.android.pesdk.annotations.EventDispatcher"
)
@SupportedSourceVersion(SourceVersion.RELEASE_8)
@SupportedOptions("useAndroidX", "finalPackage")
internal class StateEventsProcessor : AbstractProcessor() {

    companion object {
        const val EVENT_PACKAGE_SUFFIX = ".events"
        const val EVENT_INTERFACES_PACKAGE = "ly.img.android.events"
        /**
         * Prefix of every generated event-call class name; the backslash keeps the dollar sign
         * literal in the Kotlin string.
         */
        const val EVENT_INTERFACES_PREFIX = "\$EventCall_"

        private const val BUILD_CONFIG_CLASS_NAME = "BuildConfig"
        const val INTERFACE_NAME_SYNCHRONY = "Synchrony"
        const val INTERFACE_NAME_MAIN_THREAD = "MainThread"
        const val SUFFIX_SYNCHRONY = ""
        /**
         * Appended to main-thread dispatch method names, while synchronous names get the empty
         * SUFFIX_SYNCHRONY.
         */
        const val SUFFIX_MAIN_THREAD = "_MAIN_TREAD"

        const val LEGACY_EVENT_CLASS_NAME = "IMGLYEvents"
        /**
         * Both names are equal, so a dispatcher generated in a module package carries public
         * static final String fields that searchClassSource can find as that package's IMGLYEvents
         * constants.
         */
        const val EVENT_DISPATCHER_CLASS_NAME = "IMGLYEvents"

        private const val KEEP_ANNOTATION_ANDROID = "@android.support.annotation.Keep"
        private const val KEEP_ANNOTATION_ANDROIDX = "@androidx.annotation.Keep"

        /**
         * The path is relative, so it resolves against the compiler process's working directory;
         * the file holds one package name per line.
         */
        private const val MAIN_PACKAGE_PATH = "build/pesdk/ly.img.modules"

        /**
         * Appends one line with the package name to the shared list file, creating the build/pesdk
         * folder and the file first if needed.
         */
        @JvmStatic
        fun saveImglyMainPackageName(mainPackage: String?) {
            if (mainPackage == null) {
                return
            }

            try {
                val modulesFile = File(MAIN_PACKAGE_PATH)

                // For this path the parent is build/pesdk.
                val folder: File = modulesFile.parentFile
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                if (!modulesFile.exists()) {
                    modulesFile.createNewFile()
                }

                // Append mode keeps the lines that earlier compilations already wrote.
                val writer = FileWriter(modulesFile, true)
                writer.append("$mainPackage\n")
                writer.flush()
                writer.close()
            } catch (e: IOException) {
                // On an I/O failure the stack trace is printed and no line is added, and the
                // caller is not told.
                e.printStackTrace()
            }
        }

        /**
         * Builds the module package list from every line of the shared file, followed by the names
         * encoded in the main package's R.string fields; entries are not deduplicated.
         */
        @JvmStatic
        fun findImglyMainPackageNames(processingEnv: ProcessingEnvironment, mainPackage: String): ArrayList<String> {
            val modulePackages = ArrayList<String>()

            val fileObject = File(MAIN_PACKAGE_PATH)
            // Any read error is swallowed, which leaves only the lines read before it.
            try {
                if (fileObject.exists()) {
                    // Every line is added as it is, blank or repeated lines included.
                    BufferedReader(FileReader(fileObject)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            modulePackages.add(line!!)
                        }
                    }
                }
            } catch (ignore: Exception) {
            }

            // When the merged R class cannot be found, only the file entries are returned.
            val mergedRClass = processingEnv.elementUtils.getTypeElement("$mainPackage.R")
            mergedRClass?.enclosedElements?.forEach {
                // Matches the nested R.string class by its printed name.
                if (it.toString().endsWith("R.string")) {
                    it.enclosedElements.forEach {
                        val resName = it.toString()
                        if (resName.startsWith("PACKAGE__")) {
                            // Order matters: for example PACKAGE__com_exampleUmod becomes
                            // com.example_mod, because underscores become dots before every
                            // uppercase U becomes an underscore.
                            val transformedName = resName
                                    .replace("PACKAGE__", "")
                                    .replace('_', '.')
                                    .replace('U', '_')

                            modulePackages.add(transformedName)
                        }
                    }
                }
            }

            return modulePackages
        }

        /**
         * Returns the type elements named packageName.[relativeClassPath.]className that exist,
         * with one lookup per module package; processingEnv must be non-null.
         */
        @JvmStatic
        fun searchClassSource(
                modulePackages: ArrayList<String>,
                processingEnv: ProcessingEnvironment?,
                roundEnvironment: RoundEnvironment,
                relativeClassPath: String?,
                className: String
        ): Set<TypeElement> {
            val typeElements = mutableSetOf<TypeElement>()

            // A null or empty relative path adds no prefix, so "" with INIT looks up
            // packageName.INIT.
            val classPath = when {
                relativeClassPath != null && relativeClassPath.isNotEmpty() -> "$relativeClassPath."
                else -> ""
            }

            val filteredName = classPath + className

            modulePackages.forEach { packageName ->
                processingEnv!!.elementUtils.getTypeElement("$packageName.$filteredName")?.let {
                    typeElements.add(it)
                }
            }
            return typeElements
        }

        /**
         * Returns the package of the first root element whose simple name is BuildConfig and whose
         * printed name does not start with android.support, or null when none is found.
         */
        @JvmStatic
        fun getMainPackage(roundEnvironment: RoundEnvironment): String? {
            roundEnvironment.rootElements.forEach {
                if (it.simpleName.toString() == BUILD_CONFIG_CLASS_NAME) {
                    val elementName = it.toString()
                    if (!elementName.startsWith("android.support")) {
                        // Strips ".BuildConfig": com.example.app.BuildConfig gives
                        // com.example.app.
                        return elementName.substring(0, elementName.length - BUILD_CONFIG_CLASS_NAME.length - 1)
                    }
                }
            }
            return null
        }

        /**
         * Creates the source file for className and writes the source with trimMargin applied.
         */
        private fun writeClassFile(filer: Filer, className: String, source: String) {
            try {
                val sourceFile = filer.createSourceFile(className)
                sourceFile.delete()
                val writer = sourceFile.openWriter()
                // trimMargin strips whitespace and "|" from every line, including the lines of
                // fragments inserted into the template, and drops a blank first and last line.
                writer.write(source.trimMargin())
                writer.flush()
                writer.close()
                return
            } catch (e: IOException) {
                // IOExceptions are printed and swallowed, including the FilerException thrown when
                // the same file is created twice.
                e.printStackTrace()
            }
        }
    }

    /**
     * Java annotation text placed on the generated dispatcher constructor; it is chosen in init.
     */
    private var keepAnnotation: String? = null
    private var messager: Messager? = null
    private var filer: Filer? = null
    /**
     * Set in init; process and the helpers read it, so they fail if init has not run.
     */
    private lateinit var processingEnvCache: ProcessingEnvironment
    private var useAndroidX = false
    private var finalPackageName: String? = null
    /**
     * Assigned at the start of each process call; createInitCallsSource depends on it already
     * being set.
     */
    private lateinit var modulePackages: ArrayList<String>


    /**
     * Caches the messager, filer and environment, then picks the Keep annotation from the options.
     */
    @Synchronized
    override fun init(processingEnv: ProcessingEnvironment) {
        super.init(processingEnv)

        processingEnvCache = processingEnv
        messager = processingEnv.messager;
        filer = processingEnv.filer;

        // Only the exact value "1" turns on AndroidX; a missing or other value selects the
        // support-library annotation.
        useAndroidX = processingEnv.options?.get("useAndroidX") == "1"
        finalPackageName = processingEnv.options?.get("finalPackage")
        keepAnnotation = if (useAndroidX) {
            KEEP_ANNOTATION_ANDROIDX
        } else {
            KEEP_ANNOTATION_ANDROID
        }
    }


    /**
     * Reports the Gradle aggregating option.
     */
    override fun getSupportedOptions(): Set<String> {
        return setOf("org.gradle.annotation.processing.aggregating")
    }

    /**
     * One event: name becomes the generated constant name and id becomes its string value.
     * Equality and hashing use only name, so the set in process keeps the first event added under
     * a given name.
     */
    @Suppress("EqualsOrHashCode")
    private class EventInfo(name: String, val id: String) : Comparable<EventInfo> {
        val name: String = name.trim();
        // Part before the first "_", or before the first "." if there is no "_"
        val className: String = this.name.substringBefore("_", this.name.substringBefore("."))

        /**
         * Dots become underscores so the id can be used inside Java identifiers, for example
         * Editor.STATE becomes Editor_STATE.
         */
        val normalized_id
            get() = id.replace(".", "_")

        /**
         * Sorts by className and then by id, and returns 0 only for events that are equal by name.
         */
        override fun compareTo(other: EventInfo): Int {
            val nameCompare = className.compareTo(other.className)
            return when {
                this == other -> 0;
                nameCompare == 0 -> id.compareTo(other.id)
                else -> nameCompare;
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as EventInfo

            if (name != other.name) return false

            return true
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }
    }

    /**
     * True when the element utilities resolve the fully qualified name.
     */
    private fun classExists(name: String): Boolean {
        return processingEnvCache.elementUtils.getTypeElement(name) != null
    }

    /**
     * Always returns true. Rounds without a BuildConfig root element produce nothing.
     */
    override fun process(set: MutableSet<out TypeElement>, roundEnvironment: RoundEnvironment): Boolean {

        val mainPackage = getMainPackage(roundEnvironment) ?: return true

        // Recomputed each round; the main package is written to the shared file only when neither
        // the file nor R already lists it.
        modulePackages = findImglyMainPackageNames(processingEnvCache, mainPackage)
        if (!modulePackages.contains(mainPackage)) {
            saveImglyMainPackageName(mainPackage)
        }

        // Stops when the dispatcher class is among this round's root elements, so the file
        // generated earlier is not created again.
        if (roundEnvironment.rootElements.any { it.toString() == "$mainPackage.$EVENT_DISPATCHER_CLASS_NAME" }) {
            return true
        }

        // write $EventAccessorMap.java
        val writeEventAccessorMap = roundEnvironment.getElementsAnnotatedWith(OnEvent::class.java).isEmpty() && !classExists("$mainPackage$EVENT_PACKAGE_SUFFIX.\$EventAccessorMap")
        // The accessor map is written here only when this round has no @OnEvent elements and no
        // $EventAccessorMap class exists yet.
        if (writeEventAccessorMap) {
            val source = OnEventsProcessor.createAccessorMapSource(
                    modulePackages,
                    processingEnvCache,
                    mainPackage,
                    "",
                    roundEnvironment)

            writeClassFile("$mainPackage$EVENT_PACKAGE_SUFFIX.\$EventAccessorMap", source)
        }

        // collect all events and write the event dispatcher class
        // The order of the constants in the generated file follows HashSet iteration, not
        // insertion or the compareTo order.
        val mergedEvents = HashSet<EventInfo>()
        // Collects one constant per event, then the init method, before the whole text is wrapped
        // in the class template.
        var eventDelegateSource = "";

        // Reads the constants of each module package's IMGLYEvents class. Each one that is public,
        // static and final and has a String value becomes an event with the field's name and
        // value.
        searchClassSource(
                modulePackages,
                processingEnvCache,
                roundEnvironment,
                "",
                LEGACY_EVENT_CLASS_NAME)
                .forEach { rootElement: Element ->
                    rootElement.enclosedElements.filterIsInstance(VariableElement::class.java).forEach { element ->
                        val modifiers = element.modifiers
                        if (contains(modifiers, listOf(Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)) && isString(element)) {
                            val stringValue = element.constantValue
                            if (stringValue is String) {
                                mergedEvents.add(EventInfo(element.simpleName.toString(), stringValue))
                            }
                        }
                    }
                }

        // Fields marked @LegacyEvent and all fields of @ImglyEvents types, filtered to static
        // final Strings without requiring public.
        run {
            val legacyEvents = ElementFilter.fieldsIn(roundEnvironment.getElementsAnnotatedWith(LegacyEvent::class.java))
            legacyEvents.addAll(roundEnvironment
                    .getElementsAnnotatedWith(ImglyEvents::class.java)
                    .filterIsInstance(TypeElement::class.java)
                    .flatMap { ElementFilter.fieldsIn(it.enclosedElements) }
            )

            legacyEvents
                    .filter {
                        isString(it) && contains(it.modifiers, listOf(
                        Modifier.STATIC,
                        Modifier.FINAL))
                    }
                    .forEach { element ->
                        val annotation = element.getAnnotation(LegacyEvent::class.java)
                        // The annotation's original value wins when present; otherwise the
                        // constant value itself is the id.
                        val original = annotation?.original ?: element.constantValue as String

                        // The name is the normalized constant value: "Editor.STATE" with no
                        // annotation gives the name Editor_STATE and the id Editor.STATE.
                        val id = (element.constantValue as String).replace(".", "_")
                        mergedEvents.add(EventInfo(id, original))
                    }
        }

        // Each @StateEvents type nested in a class other than BuildConfig adds one event per enum
        // constant.
        ElementFilter.typesIn(roundEnvironment.getElementsAnnotatedWith(StateEvents::class.java)).forEach { elem ->
            val elementName = elem.enclosingElement.toString()
            val enclosingClass = (if (elementName.endsWith(".$BUILD_CONFIG_CLASS_NAME")) null else elem.enclosingElement) as? TypeElement
                    ?: return@forEach

            val declaringClass = enclosingClass.qualifiedName.toString()
            // Only the last name segment is used: a.b.Outer.Inner gives Inner, so a constant FOO
            // gives Inner_FOO as both name and id.
            val className = parseClassName(declaringClass)

            ElementFilter.fieldsIn(elem.enclosedElements).forEach { element ->
                if (element.kind == ElementKind.ENUM_CONSTANT) {
                    val eventName = element.toString()
                    val classEventName = "${className}_$eventName"
                    mergedEvents.add(EventInfo(classEventName, classEventName))
                }
            }
        }

        // Each event gets its event-call class, if that class is missing, and a constant in the
        // dispatcher.
        mergedEvents.forEach { event ->
            writeEventCallInterfaces(event)
            eventDelegateSource += createPublicConstString(event.name, event.id)
        }

        eventDelegateSource += createInitCallsSource_EventsClass(roundEnvironment)
        eventDelegateSource = embedInBoilerplate_EventsClass(mainPackage, EVENT_DISPATCHER_CLASS_NAME, eventDelegateSource)
        // The dispatcher is written as mainPackage.IMGLYEvents.
        writeClassFile("$mainPackage.$EVENT_DISPATCHER_CLASS_NAME", eventDelegateSource)

        return true
    }

    /**
     * Keeps the "|" margin so trimMargin removes it when the file is written.
     */
    private fun createPublicConstString(name: String, value: String) = """
    |    public static final String $name="$value";
    |"""


    /**
     * Wraps the collected source in the dispatcher class. The generated getEventSetClass walks up
     * the superclasses until the accessor map has an entry, the class becomes null, or Object is
     * reached.
     */
    private fun embedInBoilerplate_EventsClass(mainPackage: String, eventClassName: String, source: String) = """
        |package $mainPackage; 
        |import android.util.Log;
        |import java.util.HashMap;
        |import java.util.concurrent.locks.Lock;
        |import java.util.concurrent.locks.ReentrantLock;
        |import ly.img.android.pesdk.backend.model.EventSetInterface;
        |import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
        |import ly.img.android.pesdk.backend.model.state.manager.StateObservable;
        |import ly.img.android.pesdk.utils.CallSet;
        |import ly.img.android.pesdk.utils.ThreadUtils;
        |import ly.img.android.pesdk.utils.WeakCallSet;
        |import ly.img.android.pesdk.utils.Trace;
        |import ly.img.android.pesdk.backend.model.EventCall;
        |@ly.img.android.pesdk.annotations.EventDispatcher
        |public class $eventClassName extends ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher {
        |
        |
        |    $keepAnnotation
        |    public $eventClassName(StateHandler stateHandler) {
        |        super(stateHandler);
        |    }
        |
        |    @Override
        |    protected Class<?> getEventSetClass(Object object) {
        |        Class<?> modelClass = object.getClass();
        |        Class<?> eventSetClass = $mainPackage$EVENT_PACKAGE_SUFFIX.${"\$EventAccessorMap"}.classAccessorsMap.get(modelClass);
        |        while (eventSetClass == null) {
        |            modelClass = modelClass.getSuperclass();
        |            eventSetClass = $mainPackage$EVENT_PACKAGE_SUFFIX.${"\$EventAccessorMap"}.classAccessorsMap.get(modelClass);
        |            if (modelClass == null || modelClass == Object.class) {
        |                break;
        |            }
        |        }
        |        return eventSetClass;
        |    }
        |    
             $source
        }"""


    /**
     * Generates init(settingsHolder), which constructs every INIT class found in the module
     * packages, for example new a.b.INIT(settingsHolder) for package a.b.
     */
    private fun createInitCallsSource_EventsClass(roundEnvironment: RoundEnvironment): String {
        val initAccessorClasses = searchClassSource(modulePackages, processingEnvCache, roundEnvironment, "", "INIT")
        var initCall_source = """
        |public void init(ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface settingsHolder) {
        """

        initAccessorClasses.forEach {
            initCall_source += """
        |    new $it(settingsHolder);
            """
        }
        initCall_source += """
        |}
        """
        return initCall_source
    }

    /**
     * Writes only when the class does not resolve, so event-call classes already on the classpath
     * are kept, and block is evaluated only then.
     */
    private fun writeClassFileIfNotExist(className: String, block: () -> String) {
        if (processingEnvCache.elementUtils.getTypeElement(className) == null) {
            try {
                val source = filer!!.createSourceFile(className)
                source.delete()
                val writer = source.openWriter()
                writer.write(block().trimMargin())
                writer.flush()
                writer.close()
                return
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Generates $EventCall_<normalized id>. Its static initializer registers an instance under the
     * raw id, and its two nested interfaces declare $callEvent_<normalized id>, with _MAIN_TREAD
     * appended for the main-thread variant.
     */
    private fun writeEventCallInterfaces(event: EventInfo) {
        writeClassFileIfNotExist("$EVENT_INTERFACES_PACKAGE.$EVENT_INTERFACES_PREFIX${event.normalized_id}") {
            """
            |package $EVENT_INTERFACES_PACKAGE;
            |import ly.img.android.pesdk.backend.model.EventCall;
            |import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;
            |public class $EVENT_INTERFACES_PREFIX${event.normalized_id} implements EventCall {
            |    static {
            |        ImglyEventDispatcher.eventInterfaces.put("${event.id}", new $EVENT_INTERFACES_PREFIX${event.normalized_id}());
            |    }
            |    
            |    @Override
            |    public void call(Iterable<Object> eventCall) {
            |        for (Object object : eventCall) {
            |            (($INTERFACE_NAME_SYNCHRONY)eventCall).${"\$callEvent_"}${event.normalized_id}${SUFFIX_SYNCHRONY}(object);
            |        }
            |    }
            |
            |    @Override
            |    public void callInMainThread(Iterable<Object> eventCall) {
            |        for (Object object : eventCall) {
            |            ((${INTERFACE_NAME_MAIN_THREAD})eventCall).${"\$callEvent_"}${event.normalized_id}${SUFFIX_MAIN_THREAD}(object);
            |        }
            |    }
            |    
            |    public interface $INTERFACE_NAME_SYNCHRONY<T>{
            |       void ${"\$callEvent_"}${event.normalized_id}${SUFFIX_SYNCHRONY}(T object);
            |    }
            |    public interface $INTERFACE_NAME_MAIN_THREAD<T>{
            |       void ${"\$callEvent_"}${event.normalized_id}${SUFFIX_MAIN_THREAD}(T object);
            |    }
            |}
            """
        }
    }

    /**
     * Delegates to the companion writer with this processor's filer, which init must already have
     * set.
     */
    private fun writeClassFile(className: String, source: String) {
        Companion.writeClassFile(filer!!, className, source)
    }

    /**
     * Splits on '.' and '$' and returns the last non-empty segment, so a.b.C. gives C; a string of
     * only separators leaves no segment, and last() throws.
     */
    private fun parseClassName(classPath: String): String = classPath.split('.', '$').dropLastWhile { it.isEmpty() }.last()
}
