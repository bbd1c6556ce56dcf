/*
 * Parses three user-entered amounts in total, tip, subtotal order, reports the first invalid one
 * through onDone and stops, otherwise stores them and calls onDone with null.
 */
package ro.alneren.notamea.ui

import ro.alneren.notamea.domain.MoneyFormat

// Valideaza sumele tiparite introduse si le salveaza; onDone primeste mesajul de eroare sau null.
internal class SavePrintedAction(
    private val totalRaw: String,
    private val onDone: (String?) -> Unit,
    private val model: NotaViewModel,
    private val tipRaw: String,
    private val subtotalRaw: String,
) {
    suspend operator fun invoke() {
        // A blank total means none (null); a non-blank value that parseLeiToBani rejects with null
        // is an error.
        val total = if (totalRaw.isBlank()) null else MoneyFormat.parseLeiToBani(totalRaw)
        if (totalRaw.isNotBlank() && total == null) {
            onDone(model.text.invalidPrintedTotal); return
        }
        // A blank tip defaults to 0, and a negative tip is rejected, while total and subtotal are
        // only checked for parse failure.
        val tip = if (tipRaw.isBlank()) 0L else MoneyFormat.parseLeiToBani(tipRaw)
        if (tipRaw.isNotBlank() && (tip == null || tip < 0)) {
            onDone(model.text.invalidPrintedTip); return
        }
        val subtotal = if (subtotalRaw.isBlank()) null else MoneyFormat.parseLeiToBani(subtotalRaw)
        if (subtotalRaw.isNotBlank() && subtotal == null) {
            onDone(model.text.invalidSubtotal); return
        }
        model.repository.updatePrinted(total, tip ?: 0L, subtotal)
        onDone(null)
    }
}
