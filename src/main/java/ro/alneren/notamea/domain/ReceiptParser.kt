/*
 * Turns OCR tokens, or plain text lines, into a ParsedReceipt made of item lines with signed
 * amounts in bani, plus an optional subtotal, total and tip. parse runs a fixed pipeline: it
 * clusters tokens into rows by vertical center and merges a separate right-hand price column into
 * its labels. It then splits rows at footer keywords, at extra amounts after a total, and at
 * repeated quantity × price pairs. Finally it interprets the rows top to bottom and sanitizes the
 * result. Interpretation keeps state across rows: money-less rows are buffered as name fragments
 * for the next priced row, and a nameless quantity row can rewrite the previous product. Keyword
 * checks run on lowercase text without diacritics from foldRo, and dates, times and RO fiscal
 * codes are blanked before any amount is searched.
 */
package ro.alneren.notamea.domain

import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Parser OCR pentru bonuri românești: tokeni/text → [ParsedReceipt]. Reconstruiește rândurile
 * din bounding-box-uri, împerechează coloana de prețuri cu etichetele, desparte rândurile
 * compuse și clasifică fiecare rând (produs, reducere, subtotal, total, bacșiș).
 */
object ReceiptParser {

    /**
     * Sumă cu două zecimale, cu semn opțional, separator de mii opțional și sufix de cotă A-E.
     */
    private val moneyRegex = Regex(
        """(?<![0-9/])([+-])?(\d{1,3}(?:\.\d{3})+|\d+)[.,](\d{2})\s*([A-Ea-e])?(?![0-9,.])""",
    )

    /**
     * Quantity, optionally followed by a 2–8 letter unit word, then x or ×, then a two-decimal
     * unit price; for example "2 buc x 3,50" gives groups "2", "3" and "50".
     */
    private val qtyUnitRegex = Regex(
        """(?i)(?<![0-9])(\d{1,3}(?:[.,]\d{1,3})?)\s*(?:[a-z]{2,8}\s+)?[x×]\s*(\d{1,3}(?:\.\d{3})+|\d+)[.,](\d{2})""",
    )

    /** Cantitate la începutul rândului („2 x Produs"), fără preț unitar. */
    private val qtyPrefixRegex = Regex(
        """(?i)^(\d{1,3}(?:[.,]\d{1,3})?)\s*[x×]\s+\S""",
    )

    /**
     * A signed amount in bani with its character range; offsets refer to masked text, which keeps
     * the raw text's length, so they line up with the raw row.
     */
    private data class MoneyHit(val bani: Long, val start: Int, val endExclusive: Int)
    /**
     * One reconstructed receipt row: the joined token text and the union bounding box of its
     * tokens.
     */
    internal data class RawLine(
        val text: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    ) {
        val centerY: Int get() = (top + bottom) / 2
    }

    /**
     * Order matters: splitExtraAmounts only fires when "total" is among the first two words, which
     * splitFooter arranges by cutting rows just before footer keywords. Quantity splitting runs
     * last, so that footer text is not carried into item parts.
     */
    fun parse(tokens: List<OcrToken>): ParsedReceipt {
        val normalizedTokens = tokens.filter { it.text.isNotBlank() }
        val lines = cluster(normalizedTokens)
        val price = pairPriceColumn(lines)
        val footerLines = price.flatMap(::splitFooter)
        // Rândurile de total cu mai multe sume sunt despărțite după prima sumă.
        val footerPaymentLines = footerLines.flatMap(::splitExtraAmounts)
        // Rândurile cu mai multe perechi „cantitate × preț" sunt despărțite înaintea interpretării.
        val assembly = footerPaymentLines.flatMap(::splitQuantityRow)
        return sanitized(interpret(assembly))
    }

    fun parseText(text: String): ParsedReceipt {
        // Fiecare rând de text devine un token separat, la 50 px distanță pe verticală.
        val tokens = text.trimIndent().lines().mapIndexedNotNull { idx, line ->
            line.trim().takeIf { it.isNotEmpty() }?.let {
                // 10..900 is the fixed horizontal span for every synthetic token.
                OcrToken(it, 10, idx * 50, 900, idx * 50 + 36)
            }
        }
        return parse(tokens)
    }

    /**
     * Groups tokens into rows: each token, visited top to bottom, joins the most recently created
     * group whose median center lies within the threshold; otherwise it starts a new group.
     */
    private fun cluster(tokens: List<OcrToken>): List<RawLine> {
        if (tokens.isEmpty()) return emptyList()
        // Median token height, with zero or negative heights counted as 1.
        val median = tokens.map { (it.bottom - it.top).coerceAtLeast(1) }.sorted()
            .let { it[it.size / 2] }
        // For example, a median of 24 gives (24 × 0.65) = 15; a median of 5 is raised to 8, which
        // gives 5, and that is raised again to 8.
        val threshold = (median.coerceAtLeast(8) * 0.65f).toInt().coerceAtLeast(8)
        val groups = mutableListOf<MutableList<OcrToken>>()
        tokens.sortedWith(compareBy({ (it.top + it.bottom) / 2 }, { it.left })).forEach { token ->
            val center = (token.top + token.bottom) / 2
            // Searching newest groups first keeps a token from attaching to an old row whose
            // median happens to be close.
            val group = groups.asReversed().firstOrNull { existing ->
                val centers = existing.map { (it.top + it.bottom) / 2 }.sorted()
                abs(center - centers[centers.size / 2]) <= threshold
            }
            if (group == null) groups += mutableListOf(token) else group += token
        }
        return groups.map { group ->
            val ordered = group.sortedBy { it.left }
            RawLine(
                text = joinAmountPieces(ordered.map { it.text.trim() }),
                left = ordered.minOf { it.left },
                top = ordered.minOf { it.top },
                right = ordered.maxOf { it.right },
                bottom = ordered.maxOf { it.bottom },
            )
        }
    }

    /** Lipește rândurile care conțin doar preț de rândurile-etichetă cele mai apropiate vertical. */
    private fun pairPriceColumn(rows: List<RawLine>): List<RawLine> {
        // A price-only row has money and at most one letter once amounts and quantities are
        // blanked, which lets a VAT letter such as "A" through.
        fun isPriceOnly(line: RawLine): Boolean =
            containsMoney(line.text) && cleanName(line.text).count { it.isLetter() } <= 1
        val priceIndexes = rows.indices.filter { isPriceOnly(rows[it]) }
        val priceLabelIndexes = rows.indices.filter {
            val text = rows[it].text
            !containsMoney(text) && text.any(Char::isLetter)
        }
        // With fewer than two price-only rows or two label rows, no separate column layout is
        // assumed.
        if (priceIndexes.size < 2 || priceLabelIndexes.size < 2) return rows
        // Coloana prețurilor trebuie să înceapă la dreapta coloanei etichetelor.
        val median = { xs: List<Int> -> xs.sorted()[xs.size / 2] }
        // Compares the median left edge of price rows with the median right edge of label rows.
        if (median(priceIndexes.map { rows[it].left }) < median(priceLabelIndexes.map { rows[it].right })) return rows
        val candidates = priceLabelIndexes.flatMap { labelIndex ->
            priceIndexes.mapNotNull { priceIndex ->
                val vertical = abs(rows[labelIndex].centerY - rows[priceIndex].centerY)
                // Pairs within 64 px vertically, with the price not starting left of the label,
                // are candidates.
                if (vertical <= 64 && rows[priceIndex].left >= rows[labelIndex].left) {
                    Triple(vertical, labelIndex, priceIndex)
                } else null
            }
        }.sortedBy { it.first }
        val usedPrice = mutableSetOf<Int>()
        val usedLabel = mutableSetOf<Int>()
        val mapping = mutableMapOf<Int, Int>()
        for ((_, labelIndex, priceIndex) in candidates) {
            if (labelIndex in usedLabel || priceIndex in usedPrice) continue
            usedLabel += labelIndex
            usedPrice += priceIndex
            mapping[labelIndex] = priceIndex
        }
        // A single pairing is not taken as evidence of a price column.
        if (mapping.size < 2) return rows
        val reservedPrices = mapping.values.toSet()
        // Paired price rows are dropped and their text is appended to the label, which keeps its
        // left edge; unpaired rows pass through unchanged, and the result is re-sorted by top.
        return rows.indices.mapNotNull { index ->
            if (index in reservedPrices) null
            else mapping[index]?.let {
                val label = rows[index]
                val priceRow = rows[it]
                label.copy(
                    text = (label.text + " " + priceRow.text).replace(Regex("\\s+"), " ").trim(),
                    top = min(label.top, priceRow.top),
                    right = max(label.right, priceRow.right),
                    bottom = max(label.bottom, priceRow.bottom),
                )
            } ?: rows[index]
        }.sortedBy { it.top }
    }

    /**
     * Walks rows in order, routing each one to name buffering, a totalizer field, skipping, an
     * update of the previous product, or a new item or discount line.
     */
    private fun interpret(rows: List<RawLine>): ParsedReceipt {
        var subtotal: Long? = null
        var total: Long? = null
        var tip: Long? = null
        val items = mutableListOf<ParsedLine>()
        // Name fragments from money-less rows, waiting to prefix the next priced row; any skipped
        // or totalizer row clears them.
        val pendingNameParts = mutableListOf<String>()

        rows@ for (row in rows) {
            val raw = row.text.trim()
            // Rows made only of separators or symbols break a multi-line name.
            if (raw.none { it.isLetterOrDigit() }) {
                pendingNameParts.clear()
                continue
            }
            val folded = foldRo(raw)
            val moneyHits = findMoney(raw)
            val sameLineName = cleanName(raw)
            val qtyUnit = parseQtyUnit(raw)
            val prefixQty = parsePrefixQty(raw)
            // True for rows that match none of the subtotal, total, tip, payment or header keyword
            // tests.
            val neitherPriceNorLabel = !isSubtotal(folded) &&
                !isTotal(folded, moneyHits.isNotEmpty()) &&
                !isTip(folded) && !isPayment(sameLineName) && !isHeader(folded)

            when {
                // A money-less label is buffered only if it is 2–80 characters long after
                // cleaning.
                moneyHits.isEmpty() -> {
                    if (neitherPriceNorLabel &&
                        !isHeader(folded) && sameLineName.length in 2..80
                    ) {
                        pendingNameParts += sameLineName
                    } else {
                        pendingNameParts.clear()
                    }
                }
                // Totalizatorii se iau înaintea oricărei interpretări ca produs.
                isSubtotal(folded) -> {
                    // The last amount on the row wins, and its sign is dropped.
                    subtotal = abs(moneyHits.last().bani); pendingNameParts.clear()
                }
                isTotal(folded, hasMoney = true) -> {
                    total = abs(moneyHits.last().bani); pendingNameParts.clear()
                }
                isTip(folded) -> {
                    tip = abs(moneyHits.last().bani); pendingNameParts.clear()
                }
                // Tax, payment and short header rows carry amounts that are not items.
                isTaxInfo(folded) || isPayment(sameLineName) ||
                    (isHeader(folded) && sameLineName.length < 3) -> {
                    pendingNameParts.clear()
                }
                else -> {
                    val pendingName = pendingNameParts.joinToString(" ").trim()
                    pendingNameParts.clear()
                    // A row with only "qty x price" and no name, right after a product, is treated
                    // as the quantity detail of that product rather than a new item.
                    if (sameLineName.isEmpty() && qtyUnit != null && pendingName.isEmpty()) {
                        val previous = items.lastOrNull()
                        if (previous?.kind == ParsedKind.PRODUCT) {
                            val line = items.last()
                            // For the comparisons below, amounts within 2 bani count as equal,
                            // which absorbs rounding.
                            val expected =
                                MoneyFormat.qtyTimesUnit(qtyUnit.first, qtyUnit.second)
                            val moneyValues = moneyHits.map { abs(it.bani) }
                            // The row total is the last amount that differs exactly from the unit
                            // price.
                            val candidate = moneyValues.lastOrNull { it != qtyUnit.second }
                            val closeExpected = candidate?.let { abs(it - expected) <= 2L } == true
                            val matchesCurrent = abs(line.amountBani - expected) <= 2L ||
                                abs(line.amountBani - (candidate ?: expected)) <= 2L ||
                                abs(line.amountBani - qtyUnit.second) <= 2L
                            if (matchesCurrent) {
                                // The existing amount is kept if it already equals qty × unit;
                                // otherwise the row's own total is taken, or qty × unit when the
                                // product showed only the unit price.
                                val amount = when {
                                    abs(line.amountBani - expected) <= 2L -> line.amountBani
                                    closeExpected -> candidate!!
                                    abs(line.amountBani - qtyUnit.second) <= 2L -> expected
                                    else -> line.amountBani
                                }
                                // An amount on the row that does not agree with qty × unit flags
                                // the line for review.
                                val review = line.needsReview || (candidate != null && !closeExpected)
                                items[items.lastIndex] = line.copy(
                                    quantityMilli = qtyUnit.first,
                                    amountBani = amount,
                                    needsReview = review,
                                    originalText = (line.originalText + " | " + raw).take(300),
                                )
                                continue@rows
                            }
                        }
                    }
                    // Quantity comes from an explicit pair, then a prefix such as "2 x Name", then
                    // defaults to 1000.
                    val quantity = qtyUnit?.first ?: prefixQty ?: 1000L
                    val amount = lineAmount(moneyHits, qtyUnit)
                    // The mismatch is only judged when the row shows more than one amount, so that
                    // a separate total exists.
                    val arithmeticMismatch = qtyUnit != null && moneyHits.size > 1 &&
                        abs(amount - MoneyFormat.qtyTimesUnit(qtyUnit.first, qtyUnit.second)) > 2L
                    val name = when {
                        sameLineName.isNotEmpty() && pendingName.isNotEmpty() ->
                            "$pendingName $sameLineName"
                        sameLineName.isNotEmpty() -> sameLineName
                        pendingName.isNotEmpty() -> pendingName
                        else -> ""
                    }
                    // Discounts are tested before products, so "Reducere Lapte 2,00" never becomes
                    // an item.
                    if (isDiscount(folded)) {
                        // Reducerea se înregistrează mereu ca scădere, indiferent de semnul tipărit.
                        val discountName = name.ifEmpty { "Reducere" }
                        // A name made only of discount words, such as "Reducere promo", is a
                        // bill-level discount.
                        val generic = isGenericDiscount(name)
                        val discountValue = abs(amount)
                        // Reducerea pe produs e atașată rândului-sursă; reducerile generice rămân pe bon.
                        val attachedIndex = if (generic) null else matchProduct(items, name)
                        items += ParsedLine(
                            name = discountName,
                            quantityMilli = 1000L,
                            amountBani = -discountValue,
                            kind = if (attachedIndex != null) ParsedKind.ITEM_DISCOUNT
                                else ParsedKind.BILL_DISCOUNT,
                            // O reducere cu nume specific fără produs găsit trebuie verificată.
                            needsReview = !generic && attachedIndex == null,
                            originalText = raw.take(300),
                            linkedProductIndex = attachedIndex,
                        )
                    } else {
                        // Fără nume lizibil, cu sume ambigue sau cu aritmetică nepotrivită, rândul intră la revizuire.
                        val autoSavable = name.count(Char::isLetter) >= 2
                        // Two or more amounts without any quantity give no way to tell which one
                        // is the line total.
                        val ambiguousValue = moneyHits.size >= 2 &&
                            qtyUnit == null && prefixQty == null
                        val review = !autoSavable || ambiguousValue || arithmeticMismatch
                        items += ParsedLine(
                            name = if (autoSavable) name.take(MoneyFormat.MAX_NAME_LENGTH) else "De verificat",
                            quantityMilli = quantity,
                            amountBani = amount,
                            kind = if (review && !autoSavable) ParsedKind.AMBIGUOUS else ParsedKind.PRODUCT,
                            needsReview = review,
                            originalText = raw.take(300),
                        )
                    }
                }
            }
        }

        return ParsedReceipt(items, subtotal, total, tip)
    }

    /** Ultima sumă de pe rând (diferită de prețul unitar) e suma rândului. */
    private fun lineAmount(money: List<MoneyHit>, qtyUnit: Pair<Long, Long>?): Long {
        // For example, qty 2 × 3,50 with amounts [350, 700] returns 700; with only [350], it falls
        // back to MoneyFormat.qtyTimesUnit.
        val values = money.map { abs(it.bani) }
        return if (qtyUnit != null) {
            val expectedTotal = MoneyFormat.qtyTimesUnit(qtyUnit.first, qtyUnit.second)
            values.lastOrNull { abs(it - qtyUnit.second) > 2L } ?: expectedTotal
        } else values.lastOrNull() ?: 0L
    }

    /**
     * Returns the last PRODUCT whose folded name contains any word of length 3 or more from the
     * discount name, skipping discount words; for example, "Reducere lapte" matches the latest
     * item containing "lapte".
     */
    private fun matchProduct(lines: List<ParsedLine>, discountName: String): Int? {
        val target = words(foldRo(discountName))
            .filter { it !in discountWords && it.length >= 3 }
        if (target.isEmpty()) return null
        val index = lines.indexOfLast { line ->
            line.kind == ParsedKind.PRODUCT &&
                target.any { foldRo(line.name).contains(it) }
        }
        return index.takeIf { it >= 0 }
    }

    private fun parseQtyUnit(text: String): Pair<Long, Long>? {
        val match = qtyUnitRegex.find(text) ?: return null
        // A dot in the quantity becomes a comma before it goes to MoneyFormat.parseQuantityMilli.
        val qty = MoneyFormat.parseQuantityMilli(match.groupValues[1].replace(".", ",")) ?: return null
        val unit = parseAmountToken(match.groupValues[2], match.groupValues[3]) ?: return null
        return qty to unit
    }

    /**
     * Reads a leading quantity such as "2 x Paine", but only when no qty × price pair exists.
     */
    private fun parsePrefixQty(text: String): Long? {
        if (qtyUnitRegex.containsMatchIn(text)) return null // perechea explicită e autoritară.
        val match = qtyPrefixRegex.find(text.trim()) ?: return null
        return MoneyFormat.parseQuantityMilli(match.groupValues[1].replace(".", ","))
    }

    /**
     * Thousands dots are removed: "1.234" and "56" give 123456 bani.
     */
    private fun parseAmountToken(leiPart: String, frac: String): Long? {
        val lei = leiPart.replace(".", "").toLongOrNull() ?: return null
        val fracValue = frac.toLongOrNull() ?: return null
        return lei * 100 + fracValue
    }

    private fun findMoney(text: String): List<MoneyHit> {
        // Datele, orele și codul fiscal RO sunt mascate înainte de căutarea sumelor.
        val searchable = maskKeepLength(text)
        // For example, "-12,50 A" yields -1250 bani; the VAT letter is matched but ignored.
        return moneyRegex.findAll(searchable).mapNotNull { match ->
            val lei = match.groupValues[2].replace(".", "").toLongOrNull() ?: return@mapNotNull null
            val frac = match.groupValues[3].toLongOrNull() ?: return@mapNotNull null
            // Hits above 100,000 lei are dropped.
            if (lei > 100_000L) return@mapNotNull null
            val sign = if (match.groupValues[1] == "-") -1L else 1L
            MoneyHit(sign * (lei * 100 + frac), match.range.first, match.range.last + 1)
        }.toList()
    }

    /**
     * Produces the label part of a row: masked spans, qty × price pairs, amounts and a leading "N
     * x" are blanked, characters outside Romanian letters, digits, space, dot and hyphen are
     * replaced, whitespace is collapsed and the ends are trimmed.
     */
    private fun cleanName(text: String): String = text
        .let(::maskKeepLength)
        .let { masked ->
            // Cantitățile și sumele sunt golite păstrând lungimea textului.
            val chars = masked.toCharArray()
            fun blankMatches(regex: Regex, source: String) {
                regex.findAll(source).forEach { match ->
                    for (i in match.range) if (i in chars.indices) chars[i] = ' '
                }
            }
            blankMatches(qtyUnitRegex, masked)
            // Amounts are searched in the text with quantity pairs already blanked, so a pair's
            // unit price is not matched twice.
            blankMatches(moneyRegex, String(chars))
            String(chars).replace(
                Regex("""(?i)^\s*\d{1,3}(?:[.,]\d{1,3})?\s*[x×]\s*"""),
                " ",
            )
        }
        .replace(
            Regex("[^0-9A-Za-zĂÂÎȘȚŞŢăâîșțşţ .-]"),
            " ",
        )
        .replace(Regex("\\s+"), " ")
        .trim(' ', '.', '-', '*')

    /**
     * Replaces each match with spaces instead of removing it, so indices stay valid against the
     * original text.
     */
    private fun maskKeepLength(text: String): String {
        val chars = text.toCharArray()
        fun blank(regex: Regex) = regex.findAll(text).forEach { m ->
            for (i in m.range) if (i in chars.indices) chars[i] = ' '
        }
        // Without this, "12.03.24" would yield 3,24 lei, because the regex does not reject a
        // preceding dot.
        blank(Regex("""\d{1,2}[./]\d{1,2}[./]\d{2,4}"""))   // dată
        blank(Regex("""\d{1,2}:\d{2}(?::\d{2})?"""))         // oră
        blank(Regex("""(?i)\bRO\s?\d{2,12}\b"""))            // cod fiscal RO, cu sau fără separator
        return String(chars)
    }

    /**
     * Folded forms; they are compared against whole words from words().
     */
    private val discountWords = setOf("reducere", "discount", "rabat", "promo", "promotie", "promotii", "comerciala")
    private val paymentWords = setOf(
        "numerar", "cash", "card", "pos", "visa", "mastercard", "maestro",
        "rest", "restul", "tva", "taxa", "impozit", "bacnote",
    )
    /**
     * Only checked as the first word of a short row, by isTip.
     */
    private val tipWords = setOf("bacsis", "tips", "tip", "service")

    private fun containsMoney(text: String): Boolean = findMoney(text).isNotEmpty()

    private fun isSubtotal(folded: String): Boolean =
        "subtotal" in folded || "sub-total" in folded || "sub total" in folded

    /**
     * Needs money on the row; "nota" vetoes, so "nota de plata" is not a total, while "total",
     * "lei" with a near-miss of "total", or "de plata"/"de platit" count as one.
     */
    private fun isTotal(folded: String, hasMoney: Boolean): Boolean =
        hasMoney && !isSubtotal(folded) && !isTaxInfo(folded) &&
            run {
                val tokens = words(folded)
                when {
                    "nota" in tokens -> false
                    "total" in tokens -> true
                    "lei" in tokens && tokens.any { looksLike(it, "total") } -> true
                    "de" in tokens && ("plata" in tokens || "platit" in tokens) -> true
                    else -> false
                }
            }

    /**
     * Also accepts any three-letter word within one edit of "tva", such as an OCR "tua".
     */
    private fun isTaxInfo(folded: String): Boolean {
        val tokens = words(folded)
        return tokens.any { it == "tva" || it == "taxa" || it == "impozit" } ||
            tokens.any { it.length == 3 && levenshtein(it, "tva") <= 1 }
    }

    /**
     * For "total", the token must be 4–6 characters long and within two edits; for example,
     * "totai" passes with distance 1.
     */
    private fun looksLike(token: String, target: String): Boolean =
        token.length in (target.length - 1)..(target.length + 1) &&
            token.length >= 4 && levenshtein(token, target) <= 2

    /**
     * Single-row edit distance: row holds the previous line of the DP table, and previousDiagonal
     * keeps the cell that the write at j+1 overwrites.
     */
    private fun levenshtein(left: String, right: String): Int {
        val row = IntArray(right.length + 1) { it }
        for (i in left.indices) {
            var previousDiagonal = row[0]
            row[0] = i + 1
            for (j in right.indices) {
                val previous = row[j + 1]
                row[j + 1] = minOf(
                    previousDiagonal + if (left[i] == right[j]) 0 else 1,
                    row[j + 1] + 1,
                    row[j] + 1,
                )
                previousDiagonal = previous
            }
        }
        return row[right.length]
    }

    /** „32." + „00" consecutive pe același rând → „32.00". */
    private fun joinAmountPieces(parts: List<String>): String {
        val out = mutableListOf<String>()
        var i = 0
        while (i < parts.size) {
            val a = parts[i]; val b = parts.getOrNull(i + 1)
            // Only a 1–3 digit part ending in a separator, followed by exactly two digits, is
            // glued.
            if (b != null && a.matches(Regex("\\d{1,3}[.,]")) && b.matches(Regex("\\d{2}"))) {
                out += a + b; i += 2
            } else { out += a; i++ }
        }
        return out.joinToString(" ").replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Tip rows start with a tip word and have at most three words, so longer lines that merely
     * mention "service" are not taken as tips.
     */
    private fun isTip(folded: String): Boolean = words(folded).let { it.isNotEmpty() && it.size <= 3 && it.first() in tipWords }

    /**
     * Matches rows made only of payment words, rows starting with one of them and having at most
     * three words, or rows with "lei" whose first word is a 5–9 letter near-miss of "numerar";
     * words without letters are ignored.
     */
    private fun isPayment(name: String): Boolean {
        val tokens = words(foldRo(name)).filter { it.any(Char::isLetter) }
        return tokens.isNotEmpty() && (
            tokens.all { it in paymentWords } ||
            (tokens.first() in paymentWords && tokens.size <= 3) ||
            ("lei" in tokens && tokens.first().let { it.length in 5..9 && levenshtein(it, "numerar") <= 3 })
        )
    }

    /** Desparte rândul înaintea cuvintelor de subsol (total, numerar, rest, card, cash). */
    private fun splitFooter(row: RawLine): List<RawLine> {
        // Zero-width split before each keyword, except right after "sub " or "sub-"; for example,
        // "Apa 5,00 TOTAL 5,00" becomes "Apa 5,00" and "TOTAL 5,00".
        val markers = Regex("""(?i)(?<!sub[\s-])(?=\b(?:total|numerar|rest|card|cash)\b)""")
        val parts = row.text.split(markers).map(String::trim).filter(String::isNotEmpty)
        return if (parts.size < 2) listOf(row) else parts.map { row.copy(text = it) }
    }

    /** Un rând de total cu mai multe sume se desparte după prima sumă. */
    private fun splitExtraAmounts(row: RawLine): List<RawLine> {
        val hits = moneyRegex.findAll(row.text).toList()
        // Only rows whose first two words include "total" are split; for example, "TOTAL 12,00
        // 3,00" becomes "TOTAL 12,00" and "3,00".
        if (hits.size < 2 || words(foldRo(row.text)).take(2).none { it == "total" }) {
            return listOf(row)
        }
        val splitAt = hits.first().range.last + 1
        val describedAmount = row.text.substring(0, splitAt).trim()
        val extraAmount = row.text.substring(splitAt).trim()
        return if (describedAmount.isEmpty() || extraAmount.isEmpty()) listOf(row)
        else listOf(row.copy(text = describedAmount), row.copy(text = extraAmount))
    }

    /**
     * Un rând cu mai multe perechi „cantitate × preț" se desparte în câte un rând pe pereche; fiecare
     * parte își păstrează numele dinainte și suma care urmează imediat perechii.
     */
    private fun splitQuantityRow(row: RawLine): List<RawLine> {
        // For example, "Paine 2 x 3,50 7,00 Lapte 1 x 6,00 6,00" becomes "Paine 2 x 3,50 7,00" and
        // "Lapte 1 x 6,00 6,00".
        val qtyMatches = qtyUnitRegex.findAll(row.text).toList()
        if (qtyMatches.size < 2) return listOf(row)
        val parts = mutableListOf<String>()
        val carry = StringBuilder(row.text.substring(0, qtyMatches.first().range.first).trim())
        qtyMatches.forEachIndexed { index, start ->
            val end = if (index + 1 < qtyMatches.size) {
                qtyMatches[index + 1].range.first
            } else row.text.length
            // Suma imediat următoare perechii aparține rândului curent; restul trece la rândul următor.
            val tail = row.text.substring(start.range.last + 1, end)
            // Captures an optional "=", ":" or "-" and one amount right after the pair, plus an
            // optional VAT letter; group 2 is the text left for the next part.
            val priceMarker = Regex("""^(\s*[=:\-]*\s*\d{1,6}[.,]\d{2}\s*(?:[A-Ea-e]\b)?)(.*)""", RegexOption.DOT_MATCHES_ALL).find(tail)
            val carriedPrice = priceMarker?.groupValues?.get(1).orEmpty()
            val residualTail = priceMarker?.groupValues?.get(2) ?: tail
            carry.append(' ').append(start.value).append(' ').append(carriedPrice)
            val line = carry.toString().replace(Regex("\\s+"), " ").trim()
            // A part with no letters is dropped rather than emitted as a nameless item.
            if (line.any(Char::isLetter)) parts += line
            carry.setLength(0)
            carry.append(residualTail.trim())
        }
        // Trailing text after the last pair is kept as its own row.
        if (carry.any(Char::isLetterOrDigit)) parts += carry.toString().trim()
        return if (parts.size < 2) listOf(row) else parts.map { row.copy(text = it) }
    }

    private fun isDiscount(folded: String): Boolean = words(folded).any { it in discountWords }

    private fun isGenericDiscount(name: String): Boolean =
        words(foldRo(name)).let { it.isNotEmpty() && it.all { word -> word in discountWords } }

    /**
     * Matches company, address and receipt-metadata words, "s.r.l", "s.a", "reg com", "nota" with
     * "plata", or rows starting with "str" or "nr".
     */
    private fun isHeader(folded: String): Boolean =
        words(folded).any { it in setOf("fiscal", "cui", "cif", "iban", "srl", "casier", "multumim", "telefon", "tel", "strada", "bucuresti", "anaf", "factura", "chitanta", "operator", "capital", "serie", "bon") } || "s.r.l" in folded || "s.a" in folded ||
            "reg com" in folded || ("nota" in words(folded) && "plata" in words(folded)) ||
            words(folded).firstOrNull()?.let { it == "str" || it == "nr" } == true

    /**
     * Splits on anything other than lowercase ASCII letters and digits, so input is expected to be
     * folded first.
     */
    private fun words(folded: String): List<String> =
        folded.split(Regex("[^a-z0-9]+")).filter(String::isNotBlank)

    /**
     * Lowercases, decomposes to NFD, drops combining marks and maps any remaining Romanian
     * letters, then collapses whitespace; for example, "Știință" becomes "stiinta".
     */
    private fun foldRo(text: String): String = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .filterNot { Character.getType(it) == Character.NON_SPACING_MARK.toInt() }
        .map {
            when (it) {
                'ă' -> 'a'; 'â' -> 'a'; 'î' -> 'i'
                'ș', 'ş' -> 's'; 'ț', 'ţ' -> 't'
                else -> it
            }
        }.joinToString("")
        .replace(Regex("\\s+"), " ").trim()

    /**
     * Lines with amounts outside ±MoneyFormat.MAX_BANI are dropped. Out-of-range quantities reset
     * to 1000, names are truncated to MAX_NAME_LENGTH and empty names become "De verificat", each
     * of these setting needsReview. AMBIGUOUS lines always need review.
     */
    private fun sanitized(receipt: ParsedReceipt): ParsedReceipt {
        val lines = receipt.lines.mapNotNull { line ->
            if (line.amountBani !in -MoneyFormat.MAX_BANI..MoneyFormat.MAX_BANI) return@mapNotNull null
            var quantity = line.quantityMilli
            var review = line.needsReview
            if (quantity <= 0L || quantity > MoneyFormat.MAX_QUANTITY_MILLI) {
                quantity = 1000L
                review = true
            }
            val cleanName = line.name.replace(Regex("\\s+"), " ").trim().let {
                if (it.length > MoneyFormat.MAX_NAME_LENGTH) { review = true; it.take(MoneyFormat.MAX_NAME_LENGTH) } else it
            }
            val finalName = cleanName.ifEmpty { review = true; "De verificat" }
            line.copy(
                name = finalName,
                quantityMilli = quantity,
                needsReview = review || line.kind == ParsedKind.AMBIGUOUS,
                originalText = line.originalText.take(300),
            )
        }
        return receipt.copy(lines = lines)
    }
}
