/*
 * Runs the app once under Robolectric, outside the test suite, and reports what the window shows.
 * The androidx.startup initialization provider is created first. Then the chosen activity is built
 * and set up, and the main looper is drained twenty times with pauses in between. The result is
 * reported in two forms: the visible texts, found by walking from the decor view, and a PNG drawn
 * from that view. The text walk handles classic views and Compose roots alike, recursing through
 * view groups and semantics nodes.
 */
package com.beltavia.studio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric (README: "Start"): DaduApplication, then the launcher
 * activity or the one named by -Dactivity=CLASS; lets the main looper run, prints the texts that
 * are visible and writes a PNG of the window to target/. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        // Created before the activity is built, so the initializers this provider runs have
        // already executed when the activity's setup starts.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        // A missing or blank -Dactivity value falls back to MainActivity.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: MainActivity::class.java.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        // Twenty rounds of idle plus a 100 ms sleep give about two seconds in which work from
        // other threads can post back to the main looper and be run there.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}: visible texts")
        texts(root).forEach { println("  $it") }
        val png = File("target/launch-${activity.javaClass.simpleName}.png")
        // createBitmap rejects a zero width or height, and a window not yet laid out has size 0,
        // so each side is raised to at least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window written to ${png.absolutePath}")
    }

    /**
     * The branches are tested in order. isShown checks ancestors too, so anything under a hidden
     * parent adds nothing. A Compose root is read through its semantics tree, not its child views.
     * An empty EditText yields its hint in brackets, and EditText must be matched before TextView
     * because it is one. Blank TextView texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is RootForTest -> semanticsTexts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is EditText -> listOf(view.text.toString().ifEmpty { "[${view.hint ?: ""}]" })
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Lists a node's texts and then its content descriptions in brackets, before its children,
     * depth first. The unmerged tree keeps texts listed per node, even where they are merged into
     * a parent.
     */
    private fun semanticsTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }) +
            node.children.flatMap { semanticsTexts(it) }
}
