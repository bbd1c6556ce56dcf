package ro.alneren.notamea

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowDialog
import ro.alneren.notamea.data.NotaDatabase

/**
 * The app keeps one database for the process, and Robolectric gives each test new files but the
 * same statics: drop it after each test so the next one starts with no bill.
 */
fun resetDatabase() {
    val field = NotaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as NotaDatabase?)?.close()
    field.set(null, null)
}

/**
 * Robolectric leaves a text field's layout pending in a dialog window, so Compose would never get
 * idle: this lays shown dialogs out each time the test waits for idleness.
 */
@OptIn(ExperimentalComposeUiApi::class)
class DialogLayoutRule : ExternalResource() {
    private val layout = object : IdlingResource {
        override fun getName() = "dialog layout"
        override fun isIdleNow(): Boolean {
            ShadowDialog.getShownDialogs().flatMap { composeRoots(it.window!!.decorView) }
                .filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            return true
        }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
    }

    override fun before() {
        IdlingRegistry.getInstance().register(layout)
    }

    override fun after() {
        IdlingRegistry.getInstance().unregister(layout)
    }
}

/** The Compose roots under [view]. */
fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}
