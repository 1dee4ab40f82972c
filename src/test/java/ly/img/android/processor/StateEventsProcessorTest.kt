package ly.img.android.processor

import java.io.File
import java.net.URLClassLoader
import javax.tools.ToolProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Runs javac in-process on small app modules; javac finds the processor through its registration. */
class StateEventsProcessorTest {

    private class Compiled(val ok: Boolean, val classes: File, val generated: File) {
        fun source(className: String) = File(generated, className.replace('.', '/') + ".java").readText()
        fun eventCalls() = File(generated, "ly/img/android/events").list().orEmpty().toSortedSet()
    }

    /** Compiles [sources], given as path to text, with the stand-ins of stubs/ and the test class path. */
    private fun compile(name: String, sources: Map<String, String>, vararg options: String, classPath: List<File> = emptyList()): Compiled {
        val dir = File("compiles/$name").apply { deleteRecursively() }
        val files = sources.map { (path, text) -> File(dir, "src/$path").apply { parentFile.mkdirs(); writeText(text) } }
        val classes = File(dir, "classes").apply { mkdirs() }
        val generated = File(dir, "generated").apply { mkdirs() }
        val path = (classPath.map { it.path } + System.getProperty("java.class.path")).joinToString(File.pathSeparator)
        val compiler = ToolProvider.getSystemJavaCompiler()
        val fileManager = compiler.getStandardFileManager(null, null, null)
        val args = listOf("-classpath", path, "-sourcepath", System.getProperty("basedir") + "/stubs", "-implicit:class",
                "-d", classes.path, "-s", generated.path) + options
        val ok = compiler.getTask(null, fileManager, null, args, null, fileManager.getJavaFileObjectsFromFiles(files)).call()
        return Compiled(ok, classes, generated)
    }

    private fun loader(vararg compiled: Compiled) =
            URLClassLoader(compiled.map { it.classes.toURI().toURL() }.toTypedArray(), javaClass.classLoader)

    private val modulesFile = File("build/pesdk/ly.img.modules")

    @BeforeEach
    fun freshModulesFile() {
        File("build").deleteRecursively()
    }

    @Test
    fun generatesDispatcherEventCallsAndAccessorMap() {
        val app = compile("app", mapOf(
                "com/example/app/BuildConfig.java" to "package com.example.app; public final class BuildConfig {}",
                "com/example/app/Editor.java" to """
                    package com.example.app;
                    public class Editor {
                        @ly.img.android.pesdk.annotations.StateEvents public enum Event { DONE }
                        @ly.img.android.pesdk.annotations.LegacyEvent(original = "X.Y") public static final String RENAMED = "A.B";
                    }""",
                "com/example/app/LayerEvents.java" to """
                    package com.example.app;
                    @ly.img.android.pesdk.annotations.ImglyEvents
                    public class LayerEvents { public static final String ADDED = "Layer.ADDED"; }"""))
        assertTrue(app.ok)

        val loader = loader(app)
        val events = loader.loadClass("com.example.app.IMGLYEvents")
        assertEquals(mapOf("Editor_DONE" to "Editor_DONE", "A_B" to "X.Y", "Layer_ADDED" to "Layer.ADDED"),
                events.declaredFields.associate { it.name to it.get(null) })
        assertEquals(sortedSetOf("\$EventCall_Editor_DONE.java", "\$EventCall_X_Y.java", "\$EventCall_Layer_ADDED.java"), app.eventCalls())

        val eventInterfaces = loader.loadClass("ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher")
                .getField("eventInterfaces").get(null) as Map<*, *>
        val eventCall = Class.forName("ly.img.android.events.\$EventCall_X_Y", true, loader)
        assertEquals(eventCall, eventInterfaces["X.Y"]?.javaClass)
        loader.loadClass("com.example.app.events.\$EventAccessorMap")
    }
}
