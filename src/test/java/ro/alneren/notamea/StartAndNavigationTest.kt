/*
 * Checks the start flow of MainActivity under Robolectric. It covers the splash, the language
 * switch, the About screen and its links, starting, continuing, replacing and deleting a bill, and
 * the back path through the bill's steps. Tests get past the splash with pastSplash, move with tap
 * and system back, and relaunch the activity to check that the language and the bill are kept.
 * shows demands exactly one node with a text, and tearDown closes any relaunched scenario before
 * dropping the database.
 */
package ro.alneren.notamea

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.ui.AppLanguage
import ro.alneren.notamea.ui.AppText

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartAndNavigationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ro = AppText.of(AppLanguage.RO)
    /**
     * Both languages' texts, so tests can check that one set replaces the other.
     */
    private val en = AppText.of(AppLanguage.EN)
    /**
     * Set by relaunch so tearDown can close the second scenario; it stays null when a test never
     * relaunches.
     */
    private var relaunched: ActivityScenario<MainActivity>? = null

    @After fun tearDown() {
        relaunched?.close()
        resetDatabase()
    }

    /** Start: the splash ends after 2.6 s, or at once on a tap, and shows the start screen. */
    @Test fun splashEndsAfterDelayOrTap() {
        // 2.5 s is under the 2.6 s delay, so the splash button is still there; 200 ms more passes
        // the delay.
        rule.mainClock.advanceTimeBy(2_500)
        rule.onNodeWithText(ro.splashContinue).assertExists()
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithText(ro.splashContinue).assertDoesNotExist()
        listOf(ro.photograph, ro.fromGallery, ro.enterManually, ro.aboutApp).forEach(::shows)
        // A fresh activity shows a new splash, which a tap ends at once.
        relaunch()
        tap(ro.splashContinue)
        rule.onNodeWithText(ro.splashContinue).assertDoesNotExist()
        shows(ro.photograph)
    }

    /** Language: RO/EN on the start and About screens changes the texts and is kept after a relaunch. */
    @Test fun languageSwitchIsKept() {
        pastSplash()
        // Switching to EN replaces the Romanian start texts rather than adding to them.
        tap("EN")
        shows(en.photograph)
        gone(ro.photograph)
        tap(en.aboutApp)
        shows(en.aboutNota)
        tap("RO")
        shows(ro.aboutNota)
        gone(en.aboutNota)
        tap("EN")
        shows(en.aboutNota)
        // English texts after a relaunch show that the choice was stored, not only held by the old
        // activity.
        relaunch()
        pastSplash()
        shows(en.enterManually)
        gone(ro.enterManually)
    }

    /** About: its texts, back to start, a site link opens the browser, or a banner when none can. */
    @Test fun aboutScreenAndSiteLinks() {
        pastSplash()
        tap(ro.aboutApp)
        listOf(ro.about, ro.language, ro.aboutNota, ro.alnerenBody, ro.innovation).forEach(::shows)
        rule.onNodeWithContentDescription(ro.back).performClick()
        shows(ro.photograph)
        tap(ro.aboutApp)
        tap(ro.discoverAlneren)
        // The first site link starts an activity whose data is the site address.
        assertEquals("https://meridian.example", shadowOf(rule.activity).nextStartedActivity.dataString)
        // From here Robolectric makes startActivity fail when no activity resolves the intent, so
        // the next link cannot open and the app shows its banner instead.
        shadowOf(rule.activity.application).checkActivities(true)
        tap(ro.discoverSoftok)
        shows(ro.cannotOpenSite("brightwave.example"))
    }

    /** Enter manually: opens an empty Review with its title and empty hint. */
    @Test fun manualEntryOpensEmptyReview() {
        pastSplash()
        tap(ro.enterManually)
        shows(ro.reviewTitle)
        shows(ro.noProducts)
    }

    /** New bill over one in progress: asks first; cancel keeps it, replace leaves nothing of it. */
    @Test fun newBillAsksBeforeReplacing() {
        pastSplash()
        tap(ro.enterManually)
        addProduct("Ciorbă", "12,50")
        // System back from Review leaves the bill in progress and returns to the start screen.
        pressBack()
        tap(ro.enterManually)
        // With a bill in progress, entering manually asks before replacing it.
        shows(ro.replaceTitle)
        tap(ro.cancel)
        gone(ro.replaceTitle)
        shows(ro.billInProgress)
        tap(ro.enterManually)
        // Replace opens an empty Review, and nothing of the old line remains.
        tap(ro.replace)
        shows(ro.noProducts)
        gone("Ciorbă")
    }

    /** Bill in progress: Continue returns to its step with its lines; Delete asks, then removes it. */
    @Test fun continueAndDeleteBillInProgress() {
        pastSplash()
        tap(ro.enterManually)
        addProduct("Ciorbă", "12,50")
        pressBack()
        // 1_250 bani is the "12,50" typed for the line, formatted the way the start screen shows
        // it.
        shows("${ro.productCount(1)} · ${MoneyFormat.formatLei(1_250)}")
        tap(ro.continueBill)
        shows(ro.reviewTitle)
        shows("Ciorbă")
        pressBack()
        tap(ro.deleteBill)
        shows(ro.deleteBillTitle)
        tap(ro.delete)
        shows(ro.noteDeleted)
        gone(ro.billInProgress)
    }

    /** Continue and a relaunch bring a bill back on Result; system back then walks Tip → Assign → Review → start. */
    @Test fun backThroughStepsAndBillKeptOnRelaunch() {
        pastSplash()
        tap(ro.enterManually)
        addProduct("Ciorbă", "12,50")
        tap(ro.continueNext)
        shows(ro.assignTitle)
        // The add-person control is found by its content description, since it shows no text.
        rule.onNodeWithContentDescription(ro.addPersonTitle).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Ana")
        rule.onNode(hasText(ro.add) and hasAnyAncestor(isDialog())).performClick()
        shows("Ana")
        tap("Ciorbă")
        shows(ro.personTotal("Ana", MoneyFormat.formatLei(1_250)))
        tap(ro.continueTip)
        shows(ro.tipTitle)
        tap(ro.seeResult)
        // Done goes back to start, and Continue then returns to the step the bill was on, Result.
        tap(ro.done)
        tap(ro.continueBill)
        shows(ro.resultTitle)
        // After the relaunch the bill reopens on Result, so the step itself is kept.
        relaunch()
        pastSplash()
        shows(ro.resultTitle)
        shows("Ana")
        // Each back press goes one step earlier: Tip, Assign, Review, then start.
        pressBack()
        shows(ro.tipTitle)
        pressBack()
        shows(ro.assignTitle)
        pressBack()
        shows(ro.reviewTitle)
        shows("Ciorbă")
        pressBack()
        shows(ro.billInProgress)
    }

    private fun pastSplash() {
        rule.mainClock.advanceTimeBy(3_000)
        // The splash shows the app name, so once that text is gone the start screen is up.
        rule.waitUntilDoesNotExist(hasText("NotaMea"), 5_000)
    }

    private fun relaunch() {
        // Destroys the rule's activity first, so only the relaunched one runs.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        relaunched = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun tap(text: String) {
        shows(text)
        // Scrolls only when some match lies in a scrollable container, as performScrollTo needs
        // one.
        val scrolls = rule.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        rule.onNodeWithText(text).apply { if (scrolls) performScrollTo() }.performClick()
    }

    /**
     * Exactly one match is required, so a text shown twice fails the wait.
     */
    private fun shows(text: String) = rule.waitUntilExactlyOneExists(hasText(text), 5_000)

    private fun gone(text: String) = rule.waitUntilDoesNotExist(hasText(text), 5_000)

    private fun addProduct(name: String, total: String) {
        shows(ro.reviewTitle)
        // The Review list may not yet hold the add button, so its scrollable container is scrolled
        // until it does before tap looks for it.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(ro.addProduct))
        tap(ro.addProduct)
        rule.onNodeWithText(ro.itemName).performTextInput(name)
        rule.onNodeWithText(ro.lineTotal).performTextInput(total)
        // Save is tapped by text without a dialog filter, so the label must occur only once on
        // screen.
        tap(ro.save)
        rule.waitUntilDoesNotExist(isDialog(), 5_000)
        shows(name)
    }
}
