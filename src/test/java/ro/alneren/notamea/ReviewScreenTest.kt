/*
 * Drives the Review screen through a MainActivity that the rule launches before each test. Each
 * test waits past the splash, seeds a parsed receipt into the database through SessionRepository,
 * then works the UI with small helpers that tap, type and wait. Waits poll for up to 10 s instead
 * of asserting at once, because the screen changes only after database writes. Helpers scoped to
 * dialogs match only nodes under a dialog, so a label that also appears on the screen, such as
 * delete, is not ambiguous. Some tests also read the session back from the repository to check
 * what was stored.
 */
package ro.alneren.notamea

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.room.withTransaction
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ro.alneren.notamea.data.NotaDatabase
import ro.alneren.notamea.data.PhotoStore
import ro.alneren.notamea.data.SessionRepository
import ro.alneren.notamea.domain.ParsedKind.AMBIGUOUS
import ro.alneren.notamea.domain.ParsedKind.PRODUCT
import ro.alneren.notamea.domain.ParsedLine
import ro.alneren.notamea.domain.ParsedReceipt
import ro.alneren.notamea.ui.AppLanguage
import ro.alneren.notamea.ui.AppText

/** The Review screen driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ReviewScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val dialogs = DialogLayoutRule()
    private val t = AppText.of(AppLanguage.RO)
    /**
     * A getter, so the application is fetched on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built lazily on first use, when a test already runs with its application.
     */
    private val repository by lazy { SessionRepository(NotaDatabase.get(app), PhotoStore(app)) }

    /**
     * Each test starts from an empty database.
     */
    @After fun tearDown() = resetDatabase()

    /** Adding a product by hand: unit price fills the line total, bad input is refused in the dialog. */
    @Test fun addsProductByHand() {
        start()
        tap(t.enterManually)
        tap(t.addProduct)
        type(t.quantity, "3")
        type(t.unitPrice, "12,50")
        // 3 x 12,50 fills the line total with 37,50 before saving.
        field(t.lineTotal).assert(hasText("37,50"))
        tapInDialog(t.save)
        see("Denumirea trebuie să aibă între 1 și 120 de caractere.")
        // A refused save keeps the dialog open with the typed values intact.
        field(t.lineTotal).assert(hasText("37,50"))
        type(t.itemName, "Pizza")
        type(t.lineTotal, "0")
        tapInDialog(t.save)
        see("Totalul rândului trebuie să fie mai mare decât zero.")
        // Retyping the unit price brings the line total from 0 back to 37,50 before the save.
        type(t.unitPrice, "12,50")
        saveAndClose()
        see(t.quantityOf(3000))
        rule.onAllNodesWithText("Pizza").assertCountEquals(1)
        // Expected twice because, with a single product, the row amount and the calculated total
        // are equal.
        rule.onAllNodesWithText("37,50 lei").assertCountEquals(2)
    }

    /** Read rows: a "De verificat" row must get a name and keeps its original text; a row goes only on confirm. */
    @Test fun correctsShowsAndDeletesReadRows() {
        start()
        // The first row is AMBIGUOUS and flagged, with quantity 1000 and price 1500. The second is
        // an ordinary product, 2000 x 2000.
        seed(
            ParsedLine("De verificat", 1000, 1500, AMBIGUOUS, true, "SUPA Z1 15,00"),
            ParsedLine("Bere", 2000, 2000, PRODUCT, false, "BERE 2 X 10,00"),
        )
        rule.onAllNodesWithText(t.toCheck).assertCountEquals(2)
        rule.onAllNodesWithContentDescription(t.edit)[0].performClick()
        tapInDialog(t.save)
        see("Denumirea trebuie să aibă între 1 și 120 de caractere.")
        type(t.itemName, "Supă")
        saveAndClose()
        waitFor(hasText(t.toCheck), present = false)
        rule.onAllNodesWithText("Supă").assertCountEquals(1)
        // Index 0 is the first row's original-text link, the renamed Supă row.
        rule.onAllNodesWithText(t.originalText)[0].performClick()
        see("SUPA Z1 15,00")
        tapInDialog(t.close)

        // Index 1 picks the second row's delete icon, the Bere row.
        rule.onAllNodesWithContentDescription(t.delete)[1].performClick()
        see(t.deleteLineTitle)
        // Cancel must leave Bere in place. The row goes only after the dialog's delete is
        // confirmed.
        tapInDialog(t.cancel)
        see("Bere")
        rule.onAllNodesWithContentDescription(t.delete)[1].performClick()
        tapInDialog(t.delete)
        waitFor(hasText("Bere"), present = false)
        // Confirms the deletion reached the stored session and not just the screen.
        rule.waitUntil("Bere deleted from the bill", 10_000) {
            runBlocking { repository.current()!!.lines.map { it.name } } == listOf("Supă")
        }
    }

    /** Discounts on the whole bill and on a chosen product show as negative rows and lower the total. */
    @Test fun addsBillAndItemDiscounts() {
        start()
        // Pizza 40,00 plus Bere 10,00 gives 50,00 before discounts.
        seed(
            ParsedLine("Pizza", 1000, 4000, PRODUCT, false, "PIZZA 40,00"),
            ParsedLine("Bere", 1000, 1000, PRODUCT, false, "BERE 10,00"),
        )
        tap(t.addDiscount)
        type(t.discountAmount, "5")
        saveAndClose()
        see("-5,00 lei")
        rule.onNodeWithText(t.onWholeBill).assertExists()
        tap(t.addDiscount)
        type(t.discountName, "Happy hour")
        type(t.discountAmount, "2")
        // Choosing the item option without a product is refused. radio(2) then picks the first
        // product, Pizza.
        radio(1)
        tapInDialog(t.save)
        see("Alege produsul căruia îi aparține reducerea.")
        radio(2)
        saveAndClose()
        see(t.onItem("Pizza"))
        see("-2,00 lei")
        // 50,00 - 5,00 - 2,00 = 43,00.
        see("43,00 lei")
    }

    /** An item discount can go on a product listed past the dialog's height. */
    @Test fun itemDiscountReachesEveryProduct() {
        start()
        // Eight products, Produs 0 to 7, at 10,00 each. The list is long enough that add-discount
        // must be scrolled into view.
        seed(*Array(8) { ParsedLine("Produs $it", 1000, 1000, PRODUCT, false, "PRODUS $it 10,00") })
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(t.addDiscount))
        tap(t.addDiscount)
        type(t.discountAmount, "1")
        radio(1)
        // Index 9 is Produs 7, after the two option radios and seven products. performScrollTo
        // reaches it past the dialog's visible height.
        rule.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[9].performScrollTo().performClick()
        saveAndClose()
        rule.waitUntil("discount on Produs 7", 10_000) {
            runBlocking { repository.current()!!.lines }.let { lines -> lines.last().linkLineId == lines[7].id }
        }
    }

    /** Printed totals: a bad total is refused, the difference line follows them, Continue offers the calculated one. */
    @Test fun correctsPrintedTotalsAndAcceptsCalculated() {
        start()
        // Printed 48,00 against a calculated 50,00 gives the "greater by 2,00" line.
        seed(
            ParsedLine("Pizza", 1000, 4000, PRODUCT, false, "PIZZA 40,00"),
            ParsedLine("Bere", 1000, 1000, PRODUCT, false, "BERE 10,00"),
            total = 4800,
        )
        see(t.readTotal("48,00 lei"))
        see("Totalul calculat este mai mare cu 2,00 lei")
        tap(t.correctPrinted)
        // The editor opens pre-filled with the printed total.
        field(t.printedTotal).assert(hasText("48,00"))
        type(t.printedTotal, "abc")
        tapInDialog(t.save)
        see(t.invalidPrintedTotal)
        type(t.printedTotal, "55")
        // The figures fit the tip being added to the calculated 50,00: 53,00 against the printed
        // 55,00 leaves 2,00 to check.
        type(t.printedTip, "3")
        saveAndClose()
        see(t.readTotal("55,00 lei"))
        see("53,00 lei")
        see("Mai sunt 2,00 lei de verificat")
        tap(t.continueNext)
        see(t.differenceDialog("Mai sunt 2,00 lei de verificat", "53,00 lei"))
        // Accepting the calculated total goes on to assignment. Coming back then shows the
        // accepted note.
        tapInDialog(t.acceptCalculated)
        see(t.assignTitle)
        rule.onNodeWithContentDescription(t.back).performClick()
        see(t.acceptedCalculated)
    }

    private fun start() {
        // Advances the compose clock past the splash, then waits for the first screen.
        rule.mainClock.advanceTimeBy(3000)
        see(t.enterManually)
    }

    private fun seed(vararg lines: ParsedLine, total: Long? = null) {
        runBlocking {
            // The new session and its parsed lines are written in one transaction, so the UI never
            // sees the session without its lines.
            NotaDatabase.get(app).withTransaction {
                repository.startManual()
                repository.saveParsed(ParsedReceipt(lines.toList(), null, total, null))
            }
        }
        see(t.reviewTitle)
    }

    /**
     * present = false waits for the matcher to disappear. The matcher's description goes into the
     * timeout message.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        rule.waitUntil("${matcher.description} present=$present", 10_000) {
            rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
        }

    private fun see(text: String) = waitFor(hasText(text))

    private fun tap(text: String) {
        see(text)
        rule.onNodeWithText(text).performClick()
    }

    /**
     * Acts at once, without waiting, on the one node with this text under a dialog.
     */
    private fun tapInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun saveAndClose() {
        tapInDialog(t.save)
        // Waits until no dialog remains, so the next step does not hit one that is still closing.
        waitFor(isDialog(), present = false)
    }

    /**
     * hasText also matches a text field by its label, and hasSetTextAction keeps this to editable
     * fields.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Replaces the whole field content rather than appending to it.
     */
    private fun type(label: String, value: String) = field(label).performTextReplacement(value)

    /**
     * Selectable nodes under a dialog are counted in tree order, so the index follows their order
     * in the dialog.
     */
    private fun radio(index: Int) = rule.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[index].performClick()
}
