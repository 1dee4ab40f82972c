/*
 * Compiles small Java modules in-process with javac, then checks the sources the annotation
 * processor writes and how the compiled classes behave once loaded. Each test writes its sources
 * under compiles/<name> and compiles them against the runtime types in stubs/ and the test class
 * path. It then inspects the generated directory, or loads the class output through a
 * URLClassLoader and calls into it. A before-each hook clears build/, so the module list that one
 * compile writes there never leaks into another test.
 */
package ly.img.android.processor

import java.io.File
import java.net.URLClassLoader
import javax.tools.ToolProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Runs javac in-process on small app modules; javac finds the processor through its registration. */
class StateEventsProcessorTest {

    /**
     * Result of one compile: whether javac succeeded, the -d directory for class files, and the -s
     * directory for generated sources.
     */
    private class Compiled(val ok: Boolean, val classes: File, val generated: File) {
        /**
         * Maps a binary name to its generated file, e.g. com.example.app.IMGLYEvents to
         * com/example/app/IMGLYEvents.java under generated; reading fails if the processor did not
         * write it.
         */
        fun source(className: String) = File(generated, className.replace('.', '/') + ".java").readText()
        /**
         * list returns null when the directory is missing, and orEmpty turns that into an empty
         * set; sorting lets tests compare against sortedSetOf.
         */
        fun eventCalls() = File(generated, "ly/img/android/events").list().orEmpty().toSortedSet()
    }

    /** Compiles [sources], given as path to text, with the stand-ins of stubs/ and the test class path. */
    private fun compile(name: String, sources: Map<String, String>, vararg options: String, classPath: List<File> = emptyList()): Compiled {
        // The previous output of a compile with the same name is removed first, so stale generated
        // files cannot satisfy later checks.
        val dir = File("compiles/$name").apply { deleteRecursively() }
        val files = sources.map { (path, text) -> File(dir, "src/$path").apply { parentFile.mkdirs(); writeText(text) } }
        val classes = File(dir, "classes").apply { mkdirs() }
        val generated = File(dir, "generated").apply { mkdirs() }
        // Extra paths come first, so class files from an earlier compile, such as the library, are
        // visible to this one.
        val path = (classPath.map { it.path } + System.getProperty("java.class.path")).joinToString(File.pathSeparator)
        val compiler = ToolProvider.getSystemJavaCompiler()
        val fileManager = compiler.getStandardFileManager(null, null, null)
        // With -sourcepath on stubs/ and -implicit:class, javac compiles the referenced runtime
        // types on demand and writes their class files into classes, so the loaders below can find
        // them.
        val args = listOf("-classpath", path, "-sourcepath", System.getProperty("basedir") + "/stubs", "-implicit:class",
                "-d", classes.path, "-s", generated.path) + options
        // call returns false on a compile error rather than throwing, so each test asserts ok
        // itself.
        val ok = compiler.getTask(null, fileManager, null, args, null, fileManager.getJavaFileObjectsFromFiles(files)).call()
        return Compiled(ok, classes, generated)
    }

    /**
     * The test's own loader is the parent, so the annotation types resolve there; the URLs of the
     * compiled directories are searched in argument order.
     */
    private fun loader(vararg compiled: Compiled) =
            URLClassLoader(compiled.map { it.classes.toURI().toURL() }.toTypedArray(), javaClass.classLoader)

    private fun path(pkg: String, className: String) = "${pkg.replace('.', '/')}/$className.java"

    /**
     * An empty BuildConfig marks the package generated classes go into; rounds without one outside
     * android.support generate nothing.
     */
    private fun buildConfig(pkg: String) = path(pkg, "BuildConfig") to "package $pkg; public final class BuildConfig {}"

    /** An @ImglyEvents class of [pkg] with one constant per value. */
    private fun events(pkg: String, vararg values: String) = path(pkg, "Events") to
            "package $pkg; @ly.img.android.pesdk.annotations.ImglyEvents public class Events {" +
            values.mapIndexed { i, value -> " public static final String F$i = \"$value\";" }.joinToString("") + " }"

    /**
     * Module package list the processor keeps between compiles; one test reads its exact text, and
     * another expects it to be absent.
     */
    private val modulesFile = File("build/pesdk/ly.img.modules")

    /**
     * The module list outlives a compile, so deleting all of build/ before each test keeps results
     * independent of test order.
     */
    @BeforeEach
    fun freshModulesFile() {
        File("build").deleteRecursively()
    }

    @Test
    fun generatesDispatcherEventCallsAndAccessorMap() {
        val app = compile("app", mapOf(
                buildConfig("com.example.app"),
                path("com.example.app", "Editor") to """
                    package com.example.app;
                    public class Editor {
                        @ly.img.android.pesdk.annotations.StateEvents public enum Event { DONE }
                        @ly.img.android.pesdk.annotations.LegacyEvent(original = "X.Y") public static final String RENAMED = "A.B";
                    }""",
                events("com.example.app", "Layer.ADDED")))
        assertTrue(app.ok)

        val loader = loader(app)
        val events = loader.loadClass("com.example.app.IMGLYEvents")
        // Field names are ids with dots turned into underscores. A @StateEvents constant becomes
        // Editor_DONE holding that same text, and a @LegacyEvent field A.B becomes A_B holding its
        // original X.Y.
        assertEquals(mapOf("Editor_DONE" to "Editor_DONE", "A_B" to "X.Y", "Layer_ADDED" to "Layer.ADDED"),
                events.declaredFields.associate { it.name to it.get(null) })
        // Event-call classes follow the field value, not its name, so the legacy field yields
        // $EventCall_X_Y.
        assertEquals(sortedSetOf("\$EventCall_Editor_DONE.java", "\$EventCall_X_Y.java", "\$EventCall_Layer_ADDED.java"), app.eventCalls())

        val eventInterfaces = loader.loadClass("ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher")
                .getField("eventInterfaces").get(null) as Map<*, *>
        // initialize=true runs the static initializer, which registers the instance under X.Y in
        // the map fetched above; the map is the same object, so the entry shows up there.
        val eventCall = Class.forName("ly.img.android.events.\$EventCall_X_Y", true, loader)
        assertEquals(eventCall, eventInterfaces["X.Y"]?.javaClass)
        // Loads only if the accessor map was generated into the events subpackage of the app
        // package.
        loader.loadClass("com.example.app.events.\$EventAccessorMap")
    }

    @Test
    fun mergesModulePackagesFromTheFileAndRStrings() {
        val libSources = mapOf(buildConfig("com.example.lib"), events("com.example.lib", "Lib.LOADED"),
                path("com.example.lib", "INIT") to """
                    package com.example.lib;
                    public class INIT {
                        public static int created;
                        public INIT(ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface settingsHolder) { created++; }
                    }""")
        val lib = compile("lib", libSources)
        // Compiling the same library twice still leaves com.example.lib listed once in the module
        // file.
        assertTrue(lib.ok && compile("lib-again", libSources).ok)
        assertEquals("com.example.lib\n", modulesFile.readText())

        // Besides the library compiled above, the app sees an R.string PACKAGE__ entry and an
        // IMGLYEvents class in com.example.my_lib; its events must come to include My_SHOWN and
        // Lib_LOADED.
        val app = compile("app", mapOf(buildConfig("com.example.app"), events("com.example.app", "App.OPENED"),
                path("com.example.app", "R") to
                        "package com.example.app; public final class R { public static final class string { public static final int PACKAGE__com_example_myUlib = 1; } }",
                path("com.example.my_lib", "IMGLYEvents") to
                        "package com.example.my_lib; public class IMGLYEvents { public static final String My_SHOWN = \"My.SHOWN\"; }"),
                classPath = listOf(lib.classes))
        assertTrue(app.ok)
        // $EventCall_Lib_LOADED is on the class path already.
        assertEquals(sortedSetOf("\$EventCall_App_OPENED.java", "\$EventCall_My_SHOWN.java"), app.eventCalls())
        // The library's map is merged through the putAll line that createAccessorMapSource emits
        // for each module package.
        assertTrue(app.source("com.example.app.events.\$EventAccessorMap")
                .contains("classAccessorsMap.putAll(com.example.lib.events.\$EventAccessorMap.classAccessorsMap);"))

        val loader = loader(app, lib)
        val events = loader.loadClass("com.example.app.IMGLYEvents")
        assertEquals(setOf("App_OPENED", "Lib_LOADED", "My_SHOWN"), events.declaredFields.map { it.name }.toSet())
        val manager = "ly.img.android.pesdk.backend.model.state.manager"
        val stateHandler = loader.loadClass("$manager.StateHandler")
        // IMGLYEvents takes a StateHandler; init with a null settings holder must construct the
        // library's INIT exactly once, which its created counter records.
        val dispatcher = events.getConstructor(stateHandler).newInstance(stateHandler.getConstructor().newInstance())
        events.getMethod("init", loader.loadClass("$manager.SettingsHolderInterface")).invoke(dispatcher, null)
        assertEquals(1, loader.loadClass("com.example.lib.INIT").getField("created").get(null))
    }

    @Test
    fun keepAnnotationFollowsUseAndroidX() {
        // Only the exact value 1 selects the androidx Keep; true falls back to the support library
        // Keep.
        listOf("-AuseAndroidX=1" to "@androidx.annotation.Keep", "-AuseAndroidX=true" to "@android.support.annotation.Keep")
                .forEachIndexed { i, (option, keep) ->
                    val app = compile("app$i", mapOf(buildConfig("com.example.app"), events("com.example.app", "App.OPENED")), option)
                    assertTrue(app.ok)
                    // The Keep annotation must sit on the line directly above the public
                    // IMGLYEvents constructor.
                    assertTrue(app.source("com.example.app.IMGLYEvents").contains("$keep\n    public IMGLYEvents("))
                }
    }

    @Test
    fun roundsWithoutAnAppBuildConfigGenerateNothing() {
        // The first case has no BuildConfig; the second has one only in android.support.v7, which
        // does not count as the app's.
        listOf(mapOf(events("com.example.app", "App.OPENED")),
                mapOf(buildConfig("android.support.v7"), events("com.example.app", "App.OPENED"))).forEachIndexed { i, sources ->
            val app = compile("app$i", sources)
            assertTrue(app.ok)
            // Such a round writes no source at all and no module file.
            assertEquals(emptyList<File>(), app.generated.walk().filter { it.isFile }.toList())
            assertFalse(modulesFile.exists())
        }
    }

    @Test
    fun onlyEnumsNestedInAClassAndStaticFinalStringFieldsAreEvents() {
        // Neither the top-level enum nor the one nested in BuildConfig yields an event call, and
        // of the three fields only the static final String does.
        val app = compile("app", mapOf(
                path("com.example.app", "BuildConfig") to
                        "package com.example.app; public final class BuildConfig { @ly.img.android.pesdk.annotations.StateEvents public enum Config { LOADED } }",
                path("com.example.app", "Top") to "package com.example.app; @ly.img.android.pesdk.annotations.StateEvents public enum Top { SHOWN }",
                path("com.example.app", "Events") to """
                    package com.example.app;
                    @ly.img.android.pesdk.annotations.ImglyEvents
                    public class Events {
                        public static final String KEPT = "App.KEPT";
                        public static String NOT_FINAL = "App.NOT_FINAL";
                        public static final int NOT_STRING = 1;
                    }"""))
        assertTrue(app.ok)
        assertEquals(sortedSetOf("\$EventCall_App_KEPT.java"), app.eventCalls())
    }

    @Test
    fun accessorMapIsLeftToOnEventRoundsAndToExistingClasses() {
        val onEvent = path("com.example.app", "Handler") to
                "package com.example.app; public class Handler { @ly.img.android.pesdk.annotations.OnEvent void onOpened() {} }"
        val existing = "com/example/app/events/\$EventAccessorMap.java" to
                "package com.example.app.events; public class \$EventAccessorMap { public static final java.util.Map<Class<?>, Class<?>> classAccessorsMap = null; }"
        // Either an @OnEvent method in the round or an existing $EventAccessorMap source keeps the
        // accessor map from being written, while IMGLYEvents is still generated.
        listOf(onEvent, existing).forEachIndexed { i, source ->
            val app = compile("app$i", mapOf(buildConfig("com.example.app"), events("com.example.app", "App.OPENED"), source))
            assertTrue(File(app.generated, "com/example/app/IMGLYEvents.java").exists())
            assertFalse(File(app.generated, "com/example/app/events/\$EventAccessorMap.java").exists())
        }
    }
}
