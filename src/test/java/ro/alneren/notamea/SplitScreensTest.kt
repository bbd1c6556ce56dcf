/*
 * Drives the bill-splitting screens of MainActivity end to end under Robolectric, in Romanian, and
 * checks the texts the app shows. Each test first builds a manual bill through toAssign. It then
 * adds people, assigns lines, sets a tip or opens the result, and compares totals formatted like
 * "40,00 lei". The helpers wait up to 5 s for a text before acting, and tap scrolls only when the
 * node sits in a scrollable container. inDialog keeps a Save or Delete label on the screen behind
 * from matching, and tearDown drops the database so no bill carries over.
 */
package ro.alneren.notamea

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ro.alneren.notamea.ui.AppLanguage
import ro.alneren.notamea.ui.AppText

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class SplitScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Lays out shown dialog windows whenever the test waits for idle, so the dialogs with text
     * fields used here can settle.
     */
    @get:Rule val dialogs = DialogLayoutRule()
    /**
     * Romanian texts, matching the hard-coded notices and the comma-decimal amounts the assertions
     * expect.
     */
    private val t = AppText.of(AppLanguage.RO)

    /**
     * resetDatabase closes and forgets the process-wide database, so the next test starts with no
     * bill in progress.
     */
    @After fun tearDown() = resetDatabase()

    /** People: add with the refusals, pick, next, rename and remove (their line returns). */
    @Test fun peopleAreAddedChosenRenamedAndRemoved() {
        toAssign("Pizza" to "40")
        // The first person added becomes the active one, so Ana starts at 0,00 lei.
        addPerson("Ana")
        see(t.personTotal("Ana", "0,00 lei"))
        // 41 characters is one over the limit, so the app refuses the name with a notice.
        addPerson("x".repeat(41))
        dismissNotice("Introdu un nume de cel mult 40 de caractere.")
        // Refused although its case differs from "Ana": names clash whatever their case.
        addPerson("ana")
        dismissNotice("Numele există deja.")
        addPerson("Bob")
        see("Bob")
        // Moves the active person from Ana to Bob; the later press wraps back to Ana.
        tap(t.nextPerson)
        see(t.personTotal("Bob", "0,00 lei"))
        // Tapping a line gives it to the active person, here all 40 lei of Pizza to Bob.
        tap("Pizza")
        see(t.personTotal("Bob", "40,00 lei"))
        tap(t.nextPerson)
        see(t.personTotal("Ana", "0,00 lei"))
        // Tapping a person's name makes them active again.
        tap("Bob")
        see(t.personTotal("Bob", "40,00 lei"))

        // A long press on the name opens the dialog for renaming or deleting that person.
        rule.onNodeWithText("Bob").performTouchInput { longClick() }
        rule.onNode(hasSetTextAction()).performTextReplacement("Bogdan")
        inDialog(t.save).performClick()
        see(t.personTotal("Bogdan", "40,00 lei"))
        rule.onNodeWithText("Bogdan").performTouchInput { longClick() }
        inDialog(t.delete).performClick()
        // Before removing, the dialog warns that the person's shares go back to the lines.
        inDialog(t.sharesReturn()).assertExists()
        inDialog(t.removePerson("Bogdan")).assertExists()
        inDialog(t.remove).performClick()
        // Bob's Pizza piece returns, so one piece is free again and progress falls to 0 of 40 lei.
        see(t.remainingPieces(1))
        rule.onNodeWithText("Bogdan").assertDoesNotExist()
        see(t.personTotal("Ana", "0,00 lei"))
        see(t.progress("0,00", "40,00"))
    }

    /** Assign: a whole line, pieces with − / +, a shared line and its clearing, with totals and progress. */
    @Test fun linesArePickedByPiecesAndShared() {
        // "3:36" makes Bere 3 pieces for 36 lei, 12 lei each, so the bill totals 40 + 36 = 76 lei.
        toAssign("Pizza" to "40", "Bere" to "3:36")
        addPerson("Ana")
        see(t.personTotal("Ana", "0,00 lei"))
        addPerson("Bob")
        see("Bob")
        // Ana is active and takes the single Pizza, so her total and the assigned progress both
        // reach 40 lei.
        tap("Pizza")
        see("Ana 1")
        see(t.personTotal("Ana", "40,00 lei"))
        see(t.progress("40,00", "76,00"))
        // tap needs exactly one "+" node on screen, here the one for Bere; each press gives the
        // active person one more piece.
        tap("+")
        see(t.remainingPieces(2))
        tap("+")
        see(t.remainingPieces(1))
        tap("−")
        see(t.remainingPieces(2))
        // After +, + and − Ana holds one Bere: 40 + 12 = 52 lei, with 2 of 3 pieces still free.
        see(t.personTotal("Ana", "52,00 lei"))

        tap("Bob")
        see(t.personTotal("Bob", "0,00 lei"))
        // With Bob active, the label for Ana's pieces is no longer shown.
        rule.onNodeWithText(t.forPerson("Ana")).assertDoesNotExist()
        tap("+")
        see(t.remainingPieces(1))
        tap("+")
        // Bob takes the last two pieces, 2 × 12 = 24 lei, and all 76 lei are now assigned.
        see("Ana 1 · Bob 2")
        see(t.forPerson("Bob"))
        see(t.personTotal("Bob", "24,00 lei"))
        see(t.progress("76,00", "76,00"))
        tap("+")
        // All 3 pieces are taken, so a further + is refused with a notice.
        dismissNotice("Nu mai sunt bucăți disponibile.")

        // The first share button belongs to Pizza, the first line; split equally between two
        // people it is 20 lei each.
        rule.onAllNodesWithText(t.shareItem).onFirst().performClick()
        see(t.eachShare("20,00 lei"))
        tap(t.shareEqual)
        see(t.sharedBy("Ana, Bob"))
        // Bob adds half of Pizza: 24 + 20 = 44 lei.
        see(t.personTotal("Bob", "44,00 lei"))
        // Clearing the share takes Pizza from everyone, Ana's earlier whole piece included, so
        // only Bere's 36 lei stay assigned.
        tap(t.clearShare)
        rule.waitUntilDoesNotExist(hasText(t.sharedBy("Ana, Bob")), 5000)
        see(t.personTotal("Bob", "24,00 lei"))
        see(t.progress("36,00", "76,00"))
    }

    /** Tip: the printed tip card, presets, a custom percent and a fixed amount move the tip and the amount due. */
    @Test fun tipFollowsPresetsCustomPercentAndFixedAmount() {
        // printedTip fills in the tip printed on the receipt: 10 lei beside a 100 lei Pizza.
        toAssign("Pizza" to "100", printedTip = "10")
        addPerson("Ana")
        see("Ana")
        tap("Pizza")
        // The printed tip is already part of Ana's share: 100 + 10 = 110 lei.
        see(t.personTotal("Ana", "110,00 lei"))
        tap(t.continueTip)
        see(t.tipTitle)
        rule.onNodeWithText(t.printedTipTitle).assertExists()
        // With no extra tip, 10,00 lei appears exactly twice: on the printed tip card and as the
        // current tip.
        rule.onAllNodesWithText("10,00 lei").assertCountEquals(2)
        see("110,00 lei")
        // Each chip adds a percent of the 100 lei of products on top of the printed 10 lei. For
        // example, 15% gives a 25 lei tip and 125 lei due, while 0% leaves only the printed tip.
        for ((chip, tip, due) in listOf(Triple("15%", "25,00 lei", "125,00 lei"), Triple("5%", "15,00 lei", "115,00 lei"),
            Triple("10%", "20,00 lei", "120,00 lei"), Triple("0%", "10,00 lei", "110,00 lei"))) {
            tap(chip)
            see(due)
            see(tip)
        }
        tap(t.otherAmount)
        // 7,5% of 100 lei is 7,50 lei, giving a 17,50 lei tip and 117,50 lei due.
        rule.onNodeWithText(t.percentExample).performScrollTo().performTextInput("7,5")
        tap(t.applyPercent)
        see("117,50 lei")
        see("17,50 lei")
        // A fixed 12 lei also adds to the printed tip: a 22 lei tip and 122 lei due.
        rule.onNodeWithText(t.fixedAmount).performScrollTo().performTextInput("12")
        tap(t.applyAmount)
        see("122,00 lei")
        see("22,00 lei")
    }

    /** Result: each person's total and items, and the text handed to the share sheet. */
    @Test fun resultShowsEachPersonAndSharesTheText() {
        toAssign("Vin" to "30", "Pizza" to "40")
        addPerson("Ana")
        see(t.personTotal("Ana", "0,00 lei"))
        addPerson("Bob")
        see("Bob")
        tap("Pizza")
        // Vin is the first line, so this shares it between Ana and Bob at 15 lei each; Ana already
        // holds Pizza.
        rule.onAllNodesWithText(t.shareItem).onFirst().performClick()
        tap(t.shareEqual)
        see(t.sharedBy("Ana, Bob"))
        tap(t.continueTip)
        tap("10%")
        // 70 lei of products plus 10% gives 77 lei due.
        see("77,00 lei")
        tap(t.seeResult)
        see(t.resultTitle)
        // Ana owes 40 + 15 = 55 lei plus 10%, which is 60,50 lei; Bob owes 15 + 1,50 = 16,50 lei.
        // Each row holds the name and the sum as one node.
        rule.onNode(hasText("Ana") and hasText("60,50 lei")).assertExists()
        rule.onNode(hasText("Bob") and hasText("16,50 lei")).assertExists()
        // Tapping a person's row shows their items: Pizza as one piece and Vin as a share between
        // two.
        tap("Ana")
        see(t.hideItems)
        rule.onNode(hasText("Ana") and hasText("Pizza · 1") and hasText(t.sharedPortion("Vin", 2))).assertExists()

        tap(t.shareResult)
        // Sharing starts a chooser intent, which Robolectric records instead of showing a picker,
        // so the test reads it back.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, whose text lists each person and the total on
        // separate lines.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("NotaMea\nAna: 60,50 lei\nBob: 16,50 lei\nTotal: 77,00 lei", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** Result: "Gata" keeps the bill on the start screen, "Notă nouă" deletes it after asking. */
    @Test fun resultLeavesForStartOrANewBill() {
        toAssign("Pizza" to "40")
        addPerson("Ana")
        see("Ana")
        tap("Pizza")
        see(t.personTotal("Ana", "40,00 lei"))
        tap(t.continueTip)
        tap(t.seeResult)
        // Done goes to the start screen, where the bill is still offered with its product count
        // and total.
        tap(t.done)
        see(t.billInProgress)
        see("${t.productCount(1)} · 40,00 lei")
        tap(t.continueBill)
        // New bill asks before deleting, and confirming removes the bill from the start screen.
        tap(t.newBill)
        inDialog(t.deleteBillTitle).assertExists()
        inDialog(t.delete).performClick()
        see(t.noteDeleted)
        rule.onNodeWithText(t.billInProgress).assertDoesNotExist()
    }

    /** Starts a manual bill from MainActivity, adds each product ("name" to "total" or "qty:total"), and continues to Assign. */
    private fun toAssign(vararg products: Pair<String, String>, printedTip: String? = null) {
        // Moves the test clock past the splash, which ends after 2.6 s.
        rule.mainClock.advanceTimeBy(3000)
        tap(t.enterManually)
        for ((name, entry) in products) {
            tap(t.addProduct)
            rule.onNodeWithText(t.itemName).performTextInput(name)
            // With "qty:total", the part before the colon replaces the quantity field; without a
            // colon the quantity field is left untouched.
            if (':' in entry) rule.onNodeWithText(t.quantity).performTextReplacement(entry.substringBefore(':'))
            // substringAfter returns the whole string when there is no colon, so "40" stays 40 and
            // "3:36" becomes 36.
            rule.onNodeWithText(t.lineTotal).performTextInput(entry.substringAfter(':'))
            inDialog(t.save).performClick()
            // Waiting for the dialog to close first means see(name) finds the new line in the
            // list, not the text just typed into the field.
            rule.waitUntilDoesNotExist(isDialog(), 5000)
            see(name)
        }
        printedTip?.let {
            // The printed tip is typed into the dialog that correctPrinted opens.
            tap(t.correctPrinted)
            rule.onNodeWithText(t.printedTip).performTextInput(it)
            inDialog(t.save).performClick()
            rule.waitUntilDoesNotExist(isDialog(), 5000)
        }
        tap(t.continueNext)
        see(t.assignTitle)
    }

    private fun addPerson(name: String) {
        tap(t.addPerson)
        // The person dialog's name field must be the only node on screen that accepts text.
        rule.onNode(hasSetTextAction()).performTextInput(name)
        inDialog(t.add).performClick()
    }

    private fun dismissNotice(body: String) {
        // Exactly one node must carry the notice text before it is dismissed.
        rule.waitUntilExactlyOneExists(hasText(body), 5000)
        inDialog(t.understood).performClick()
    }

    private fun tap(text: String) {
        see(text)
        val node = rule.onNodeWithText(text)
        // performScrollTo needs a scrollable ancestor, so it runs only when the node has one;
        // otherwise the node is clicked where it is.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    /**
     * At least one match is enough, since a name can appear both in a line's label and in the
     * people row.
     */
    private fun see(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 5000)

    /**
     * Limits the match to dialog windows, so a label of the same name on the screen behind cannot
     * clash.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
}
