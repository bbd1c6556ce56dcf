/*
 * Drives NotaViewModel through its review, assign, tip, delete and language flows under
 * Robolectric, checking the UiDialog and NotaUiState it publishes. Each view model comes from
 * model(), which records its ViewModelStore so tearDown can clear it before resetDatabase runs.
 * Actions update ui asynchronously, so every check goes through await, which polls ui.value while
 * idling the main looper. Building a second model() against the same database shows which changes
 * were stored rather than held in one instance.
 */
package ro.alneren.notamea.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.alneren.notamea.domain.ParsedKind
import ro.alneren.notamea.domain.ParsedLine
import ro.alneren.notamea.domain.ParsedReceipt
import ro.alneren.notamea.resetDatabase

@RunWith(RobolectricTestRunner::class)
class NotaViewModelTest {
    private val ro = AppText.of(AppLanguage.RO)
    private val en = AppText.of(AppLanguage.EN)
    /**
     * Every store made by model() is kept here so tearDown can clear it, which cancels that view
     * model's scope and its ui collector.
     */
    private val stores = mutableListOf<ViewModelStore>()
    /**
     * JUnit creates a new test instance for every test method, so each test gets its own vm.
     */
    private val vm = model()

    @After fun tearDown() {
        stores.forEach { it.clear() }
        // Stores are cleared first so no view model scope is still running when the database is
        // reset.
        resetDatabase()
    }

    /** Continue from Review: an empty bill is refused, flagged lines and a printed-total difference are asked about. */
    @Test fun continueFromReview() {
        vm.startManual()
        vm.await { it.screen == "REVIEW" }
        vm.continueFromReview()
        assertEquals(UiDialog.Notice(ro.emptyBillTitle, ro.emptyBillBody), vm.await { it.dialog != null }.dialog)
        vm.dismissDialog()

        var saved = 0
        vm.saveProduct(null, "Pizza", "1", "40") { assertNull(it); saved++ }
        vm.savePrinted("45", "", "") { assertNull(it); saved++ }
        // The 40 lei line is 4000 bani and the printed total 45 lei is 4500, so the difference is
        // 500 bani.
        vm.await { saved == 2 && it.productCount == 1 && it.differenceBani == 500L }
        vm.continueFromReview()
        assertEquals(UiDialog.Difference, vm.await { it.dialog != null }.dialog)
        vm.acceptCalculatedTotal()
        assertTrue(vm.await { it.screen == "ASSIGN" }.acceptedCalculated)

        // The repository is driven directly to return to REVIEW with a receipt whose only line has
        // needsReview set, which must show up as hasReviewFlags.
        runBlocking {
            vm.repository.advance("REVIEW")
            val soup = ParsedLine("Ciorbă", 1000, 2500, ParsedKind.PRODUCT, needsReview = true, originalText = "CIORBA 25,00")
            vm.repository.saveParsed(ParsedReceipt(listOf(soup), null, 2500, null))
        }
        vm.await { it.screen == "REVIEW" && it.hasReviewFlags }
        vm.continueFromReview()
        assertEquals(UiDialog.ReviewFlags, vm.await { it.dialog != null }.dialog)
        vm.dismissDialog()
        // afterReviewFlags, called once the dialog is gone, must lead to ASSIGN with no further
        // dialog.
        vm.afterReviewFlags()
        assertNull(vm.await { it.screen == "ASSIGN" }.dialog)
    }

    /** Finish assigning: refused with no people, refused while items are left (listing them), then moves to the tip. */
    @Test fun finishAssign() {
        billWith("Pizza" to "40", "Cola" to "10")
        vm.openAssign()
        vm.await { it.screen == "ASSIGN" }
        vm.finishAssign()
        assertEquals(UiDialog.Notice(ro.addPeopleTitle, ro.addPeopleBody), vm.await { it.dialog != null }.dialog)
        vm.dismissDialog()
        vm.addPerson("Ana")
        // The added person becomes active; toggling Pizza assigns it to them, so 4000 bani end up
        // assigned.
        vm.toggleLine(vm.await { it.activePersonId != null }.lines.first { it.name == "Pizza" }.id)
        vm.await { it.assignedBani == 4000L }
        vm.finishAssign()
        val left = vm.await { it.dialog != null }.dialog as UiDialog.Notice
        assertEquals(ro.itemsLeftTitle, left.title)
        // Only Cola is still unassigned, so the notice lists it and must not name Pizza.
        assertTrue(left.body, left.body.startsWith("Au rămas neatribuite:\n• Cola:") && "Pizza" !in left.body)

        vm.toggleLine(vm.ui.value.lines.first { it.name == "Cola" }.id)
        vm.await { it.split?.unassigned?.isEmpty() == true }
        vm.finishAssign()
        vm.await { it.screen == "TIP" && it.dialog == null }
    }

    /** Tip: bad percents and amounts are refused with a message; a valid one is stored and changes the extra tip. */
    @Test fun tip() {
        billWith("Pizza" to "100")
        // Above 100, more than two decimals and negative values are all refused with the same
        // text.
        assertEquals(ro.invalidPercent, vm.selectCustomPercent("101"))
        assertEquals(ro.invalidPercent, vm.selectCustomPercent("12,345"))
        assertEquals(ro.invalidPercent, vm.selectCustomPercent("-0,5"))
        // A trailing % and a comma decimal are accepted: 12,5 becomes 1250 basis points, and 12.5%
        // of the 10000-bani bill is 1250 bani of extra tip.
        assertNull(vm.selectCustomPercent("12,5%"))
        assertEquals(1250L, vm.await { it.tipPercentBp == 1250 }.extraTipBani)

        assertEquals(ro.invalidAmount, vm.selectFixedTip("-5"))
        assertEquals(ro.invalidAmount, vm.selectFixedTip("cinci"))
        // 7,50 lei becomes 750 bani, shown as the split's extra tip once the mode is FIXED.
        assertNull(vm.selectFixedTip("7,50"))
        assertEquals(750L, vm.await { it.tipMode == "FIXED" }.split?.extraTipBani)
        // A new view model reads the stored fixed tip back, giving 10000 + 750 = 10750 bani.
        assertEquals(10_750L, model().await { it.tipFixedBani == 750L }.currentTotalBani)
    }

    /** Deleting a line: asking hides it, cancelling brings it back, confirming removes it for good. */
    @Test fun deleteLineThenCancel() {
        billWith("Pizza" to "40", "Cola" to "10")
        val pizza = vm.ui.value.lines.first { it.name == "Pizza" }
        vm.askDeleteLine(pizza.id, pizza.name)
        // Asking to delete already hides Pizza, leaving Cola's 1000 bani; dismissing restores both
        // lines and 5000 bani.
        assertEquals(1000L, vm.await { it.lines.size == 1 }.productsNetBani)
        vm.dismissDialog()
        assertEquals(5000L, vm.await { it.lines.size == 2 }.productsNetBani)

        vm.askDeleteLine(pizza.id, pizza.name)
        vm.confirmDeleteLine()
        // A fresh view model sees only Cola, so the confirmed delete was stored.
        assertEquals(listOf("Cola"), model().await { it.lines.size == 1 }.lines.map { it.name })
    }

    /** Language switch: texts change to English and a view model built afterwards starts in English. */
    @Test fun languageSwitch() {
        vm.setLanguage(AppLanguage.EN)
        assertEquals(en.invalidPercent, vm.selectCustomPercent("abc"))
        vm.startManual()
        vm.await { it.screen == "REVIEW" }
        vm.continueFromReview()
        assertEquals(UiDialog.Notice(en.emptyBillTitle, en.emptyBillBody), vm.await { it.dialog != null }.dialog)

        // Built after setLanguage, this model must start in EN.
        val next = model()
        assertEquals(AppLanguage.EN, next.ui.value.language)
        assertEquals(en.invalidAmount, next.selectFixedTip("x"))
    }

    private fun model(): NotaViewModel {
        val store = ViewModelStore().also(stores::add)
        val app = ApplicationProvider.getApplicationContext<Application>()
        return ViewModelProvider(store, NotaViewModel.factory(app))[NotaViewModel::class.java].apply {
            // Keeps a collector on ui until the store is cleared.
            viewModelScope.launch { ui.collect {} }
        }
    }

    /**
     * Polls every 10 ms for up to 5 seconds, idling the main looper each round so posted work
     * runs; on timeout it throws with the last state seen.
     */
    private fun NotaViewModel.await(done: (NotaUiState) -> Boolean): NotaUiState {
        val end = System.currentTimeMillis() + 5_000
        while (!done(ui.value)) {
            check(System.currentTimeMillis() < end) { "timed out at ${ui.value}" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return ui.value
    }

    private fun billWith(vararg products: Pair<String, String>) {
        vm.startManual()
        vm.await { it.screen == "REVIEW" }
        // Each product has quantity 1 and its price in lei; ::assertNull fails the test if the
        // save reports an error.
        products.forEach { (name, lei) -> vm.saveProduct(null, name, "1", lei, ::assertNull) }
        vm.await { it.productCount == products.size }
    }
}
