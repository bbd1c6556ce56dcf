/*
 * Robolectric tests for getting a bill into Review by the camera, by the gallery, and by resuming
 * a bill that was started but not read. Each test draws a white PNG receipt with four products and
 * an 82,00 total and feeds it to the app in one of three ways: a system property before launch, a
 * faked gallery result, or a session seeded through SessionRepository. It then checks that Review
 * lists every product and price, the quantity and the read total. MainActivity is launched by hand
 * through ActivityScenario, and tearDown clears the property, closes the scenario and resets the
 * database.
 */
package ro.alneren.notamea

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ro.alneren.notamea.data.NotaDatabase
import ro.alneren.notamea.data.PhotoStore
import ro.alneren.notamea.data.SessionRepository
import ro.alneren.notamea.ui.AppLanguage
import ro.alneren.notamea.ui.AppText

/**
 * Native graphics mode makes Canvas drawing and PNG compression produce real pixels that can be
 * read back as an image.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFlowTest {
    /**
     * The empty rule launches no activity, so a test can set the camera property or seed the
     * database before start() launches one.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Expected strings come from the RO AppText, so the assertions follow any wording change.
     */
    private val ro = AppText.of(AppLanguage.RO)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    /**
     * These match the rows drawn in receiptPng. Mici is 4 x 6,50 = 26,00.
     */
    private val products = listOf(
        "Ciorba" to "19,50 lei", "Mici" to "26,00 lei", "Limonada" to "14,00 lei", "Papanasi" to "22,50 lei",
    )

    @After fun tearDown() {
        System.clearProperty("notamea.camera.frame")
        // A test that fails before start() never initializes scenario, so closing it is guarded.
        if (::scenario.isInitialized) scenario.close()
        resetDatabase()
    }

    /** Guards photographing the bill: shutter, retake, use the photo, and Review lists what it printed. */
    @Test fun photographBill() {
        // Set before launch so the camera screen can use this file as its frame.
        System.setProperty("notamea.camera.frame", receiptPng().path)
        start()
        // Granted after launch but before tapping photograph, so the camera screen opens without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.waitUntilExactlyOneExists(hasText(ro.photograph), 5_000)
        rule.onNodeWithText(ro.photograph).performClick()
        rule.onNodeWithText(ro.shoot).performClick()
        rule.onNodeWithText(ro.retake).performClick()
        // Retake discards the shot, so the use-photo button must be gone until the next shot.
        rule.onNodeWithText(ro.usePhoto).assertDoesNotExist()
        rule.onNodeWithText(ro.shoot).performClick()
        rule.onNodeWithText(ro.usePhoto).performClick()
        assertReceiptInReview()
        // After two shots and one use, no capture_ temp file from PhotoStore.newTempFile may
        // remain in the cache.
        assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.startsWith("capture_") })
    }

    /** Guards importing the bill from the gallery. */
    @Test fun importFromGallery() {
        start()
        pickFromGallery(receiptPng())
        assertReceiptInReview()
    }

    /** Guards the gallery's failures: a cancelled pick, a file that is no image, a photo with no text. */
    @Test fun galleryFailuresSayWhy() {
        start()
        pickFromGallery(null)
        rule.onNodeWithText(ro.importCancelled).assertIsDisplayed()
        // A file with text but no image header, so reading its bounds gives no size.
        pickFromGallery(File(app.cacheDir, "note.txt").apply { writeText("TOTAL 10,00") })
        rule.waitUntilExactlyOneExists(hasText(ro.imageUnreadableGallery), 5_000)
        rule.onNodeWithText(ro.photograph).assertIsDisplayed()
        // A readable but blank image: it reaches Review with no products. The longer timeout
        // leaves time for reading it.
        pickFromGallery(image(600, 800) {})
        rule.waitUntilExactlyOneExists(hasText(ro.reviewTitle), 30_000)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(ro.fromGallery))
        rule.onNodeWithText(ro.noProducts).assertIsDisplayed()
        rule.onNodeWithText(ro.photographAgain).assertIsDisplayed()
        rule.onNodeWithText(ro.noItemsRead).assertIsDisplayed()
    }

    /** Guards resuming a bill left at PROCESSING: the next start reads its photo again. */
    @Test fun resumesReadingOnNextStart() {
        // The suspend call runs before the activity exists, leaving a session that was started
        // from the photo but never read.
        runBlocking { SessionRepository(NotaDatabase.get(app), PhotoStore(app)).startFromPhoto(receiptPng().path) }
        start()
        assertReceiptInReview()
    }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        // Advances the compose clock 3 s, past the splash.
        rule.mainClock.advanceTimeBy(3_000)
    }

    /**
     * Taps the gallery button, takes the intent the activity started for a result from the
     * Robolectric shadow, and answers it. A null file gives RESULT_CANCELED with no data, and any
     * other file gives RESULT_OK with its file Uri.
     */
    private fun pickFromGallery(file: File?) {
        rule.waitUntilExactlyOneExists(hasText(ro.fromGallery), 5_000)
        rule.onNodeWithText(ro.fromGallery).performClick()
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        val code = if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadow.receiveResult(request.intent, code, Intent().setData(file?.let(Uri::fromFile)))
        rule.waitForIdle()
    }

    private fun assertReceiptInReview() {
        rule.waitUntilExactlyOneExists(hasText(ro.reviewTitle), 30_000)
        val list = rule.onNode(hasScrollToNodeAction())
        for ((name, price) in products) {
            list.performScrollToNode(hasText(name))
            rule.onNodeWithText(name).assertIsDisplayed()
            rule.onNodeWithText(price).assertIsDisplayed()
        }
        // Quantities are in thousandths: the "4 x" in the Mici row becomes 4_000.
        rule.onNodeWithText(ro.quantityOf(4_000)).assertExists()
        list.performScrollToNode(hasText(ro.readTotal("82,00 lei")))
        rule.onNodeWithText(ro.readTotal("82,00 lei")).assertIsDisplayed()
    }

    /**
     * Seven rows, with baselines 104px apart from y=90, so the last is at 90 + 6*104 = 714, inside
     * the 840px height. Prices are right-aligned by starting at 950 minus their measured width.
     */
    private fun receiptPng(): File = image(1000, 840) { canvas ->
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textSize = 52f
        }
        val rows = listOf(
            "BISTRO ALNEREN SRL" to "", "Ciorba" to "19,50", "Mici 4 x 6,50" to "26,00", "Limonada" to "14,00",
            "Papanasi" to "22,50", "SUBTOTAL" to "82,00", "TOTAL" to "82,00",
        )
        rows.forEachIndexed { i, (label, price) ->
            canvas.drawText(label, 50f, 90f + i * 104, paint)
            canvas.drawText(price, 950f - paint.measureText(price), 90f + i * 104, paint)
        }
    }

    /**
     * Fills the bitmap white before calling draw, then compresses it as a lossless PNG into a temp
     * file in the cache.
     */
    private fun image(width: Int, height: Int, draw: (Canvas) -> Unit): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap).apply { drawColor(Color.WHITE) })
        return File.createTempFile("bill", ".png", app.cacheDir).apply {
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
