package com.evnotia.android

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.evnotia.android.ui.screen.main.MainActivity
import com.evnotia.stubs.AndroidHost
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Drives MainActivity's Compose screens through their semantics tree, the way a person reads and
 * taps them, and plays the OS for the services the app starts.
 */
class AppScreen {
    init {
        // frames run only as idle() moves the clock, so an endless animation cannot spin the looper
        ShadowChoreographer.setPaused(true)
    }

    /**
     * setup() drives the activity through create, start and resume and makes it visible.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val host = AndroidHost(activity.application)

    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        // Depth-first search that returns the first Compose root found.
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    /** The nodes of the activity's window and of every dialog shown over it. */
    fun nodes(): List<SemanticsNode> {
        val windows = listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        // The unmerged tree keeps a button's Text as its own node, with the text readable there.
        windows.mapNotNull(::composeRoot).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** The clickable element that holds [text] (its exact text first, else a part of it). */
    fun clickable(text: String): SemanticsNode {
        fun SemanticsNode.labels() = texts() + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        fun SemanticsNode.clickableSelf(): SemanticsNode? {
            var n: SemanticsNode? = this
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            return n
        }
        val all = nodes()
        // Exact matches are tried before substrings. "ENTRAR" first hits the title, which has no
        // clickable ancestor and is skipped, then the button, not "ENTRAR COM GOOGLE".
        return (all.filter { text in it.labels() } + all.filter { n -> n.labels().any { text in it } })
            .firstNotNullOfOrNull { it.clickableSelf() } ?: throw AssertionError("nothing clickable holds \"$text\": ${texts()}")
    }

    /**
     * Enabled means the Disabled property is absent from the clickable node.
     */
    fun isEnabled(text: String): Boolean = clickable(text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(text: String) {
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field at [index] (in screen order). */
    fun type(index: Int, value: String) {
        // The index counts only nodes with SetText, in tree order. On the login screen, 0 is the
        // email field and 1 is the password field.
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun idle(ms: Long = 50) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        // Service starts queued during the idle are delivered each time, so they run inside tests.
        host.deliverStartedServices()
    }

    /** Idles, in steps of fake and real time, until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        // The timeout is wall-clock. Each round moves the fake clock 50 ms and sleeps 20 ms so IO
        // threads can finish.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what; screen: ${texts()}")
    }

    fun waitForText(text: String, timeoutMs: Long = 20_000) = waitFor("\"$text\"", timeoutMs) { shows(text) }

    private var closed = false

    fun close() {
        // Safe to call twice. Only the first call tears anything down.
        if (closed) return
        closed = true
        // Services are destroyed before the activity goes through pause, stop and destroy.
        host.destroyAll()
        controller.pause().stop().destroy()
        idle()
    }
}
