package ro.alneren.notamea.ui

import ro.alneren.notamea.domain.ParsedReceipt
import ro.alneren.notamea.domain.ReceiptParser

// Scaneaza poza si interpreteaza bonul; fara text rezulta un bon gol.
internal class ParsedReceiptLoader(private val model: NotaViewModel, private val path: String) {
    suspend operator fun invoke(): ParsedReceipt {
        val tokens = model.scanner.scan(path)
        // No recognised text skips the parser and yields empty lines with all three other fields
        // null.
        if (tokens.isEmpty()) return ParsedReceipt(emptyList(), null, null, null)
        return ReceiptParser.parse(tokens)
    }
}
