/*
 * Works out what each person owes on a bill, in bani. `productNets` first reduces each product
 * line by item and bill discounts. `calculate` then gives each line's net to its shared people in
 * equal parts, or by assigned milli-quantities, and puts any remainder in an unassigned list. The
 * printed tip and the extra tip are then split in proportion to each person's product subtotal,
 * and everything is gathered into a `SplitResult`.
 */
package ro.alneren.notamea.domain

/** Splits a bill's product lines, discounts and tip among people. */
object SplitCalculator {

    fun calculate(input: SplitInput): SplitResult {
        // People are ordered by `order`, and `personIndex` maps each id to its position, so every
        // array and output list below follows that order.
        val people = input.people.sortedBy { it.order }
        val personIndex = people.mapIndexed { idx, p -> p.id to idx }.toMap()
        val productNets = productNets(input.lines)
        val productLines = input.lines.filter { it.kind == CalcKind.PRODUCT }
        val owed = LongArray(people.size)
        val items = List(people.size) { mutableListOf<PersonItem>() }
        val unassigned = mutableListOf<UnassignedItem>()

        for (line in productLines) {
            val net = productNets[line.id] ?: 0L
            // Assignments naming a person who is not in the input are ignored.
            val assigns = input.assignments.filter { it.lineId == line.id && it.personId in personIndex }
            val shared = assigns.filter { it.shared }

            // A shared assignment takes precedence: if any exist, quantity assignments on the same
            // line are skipped.
            if (shared.isNotEmpty()) {
                // Duplicate shared assignments for one person count once, so with three distinct
                // people each takes one of three equal-weight parts.
                val who = shared.map { it.personId }.distinct().sortedBy { personIndex.getValue(it) }
                val parts = LargestRemainder.allocate(net, List(who.size) { 1L })
                who.forEachIndexed { i, pid ->
                    val idx = personIndex.getValue(pid)
                    owed[idx] += parts[i]
                    items[idx].add(
                        PersonItem(
                            lineId = line.id, name = line.name, quantityMilli = 0L,
                            shared = true, shareCount = who.size, amountBani = parts[i],
                        ),
                    )
                }
                continue
            }

            // Quantities are in thousandths, so 1000 is one unit; a missing or zero quantity is
            // treated as 1.
            val qty = line.quantityMilli.coerceAtLeast(1L)
            val perPerson = assigns
                .filter { !it.shared && it.quantityMilli > 0L }
                .groupBy { it.personId }
                .map { (pid, list) -> pid to list.sumOf { it.quantityMilli } }
                .sortedBy { personIndex.getValue(it.first) }

            if (perPerson.isEmpty()) {
                unassigned.add(UnassignedItem(line.id, line.name, qty, net))
                continue
            }

            // A fractional line quantity (e.g., 1.299 kg) cannot be split across people by quantity;
            // the whole line goes to the first assigned person.
            val qtyIsWhole = qty % 1000L == 0L
            // For example, 1299 is not a multiple of 1000, so it fails this test.
            if (!qtyIsWhole) {
                val idx = personIndex.getValue(perPerson.first().first)
                owed[idx] += net
                items[idx].add(
                    PersonItem(line.id, line.name, qty, false, 1, net),
                )
                continue
            }

            val assignedQty = perPerson.sumOf { it.second }
            // Quantity left over receives its own weight, and its part becomes unassigned. For
            // example, with qty 3000 and 2000 assigned, the weights end with 1000. If more is
            // assigned than the line holds, leftover is 0 and the net is split only among the
            // assigned quantities.
            val leftover = (qty - assignedQty).coerceAtLeast(0L)
            val weights = perPerson.map { it.second } + if (leftover > 0L) listOf(leftover) else emptyList()
            val parts = LargestRemainder.allocate(net, weights)

            perPerson.forEachIndexed { i, (pid, oqty) ->
                val idx = personIndex.getValue(pid)
                owed[idx] += parts[i]
                items[idx].add(
                    PersonItem(line.id, line.name, oqty, false, 1, parts[i]),
                )
            }
            if (leftover > 0L) {
                unassigned.add(UnassignedItem(line.id, line.name, leftover, parts.last()))
            }
        }

        // This includes unassigned amounts, so the percent tip is based on the whole discounted
        // bill.
        val productsNet = owed.sum() + unassigned.sumOf { it.amountBani }
        val printed = input.tip.printedTipBani.coerceAtLeast(0L)
        val extra = extraTip(productsNet, input.tip)
        // Tips follow each person's product subtotal, so someone with nothing assigned gets no tip
        // share.
        val tipWeights = owed.map { it.coerceAtLeast(0L) }
        val printedParts = distributeTip(printed, tipWeights)
        val extraParts = distributeTip(extra, tipWeights)

        val breakdowns = people.mapIndexed { idx, p ->
            val products = owed[idx]
            val pt = printedParts[idx]
            val et = extraParts[idx]
            PersonBreakdown(
                personId = p.id,
                name = p.name,
                order = p.order,
                items = items[idx].toList(),
                subtotalBani = products,
                printedTipBani = pt,
                extraTipBani = et,
                totalBani = products + pt + et,
            )
        }

        return SplitResult(
            people = breakdowns,
            productsNetBani = productsNet,
            printedTipBani = printed,
            extraTipBani = extra,
            extraTipIsSupplementary = printed > 0L && extra > 0L,
            groupTotalBani = breakdowns.sumOf { it.totalBani },
            assignedBani = owed.sum(),
            unassigned = unassigned,
        )
    }

    /** Net amount per PRODUCT line after item and bill discounts are applied. */
    fun productNets(lines: List<CalcLine>): Map<Long, Long> {
        val productLines = lines.filter { it.kind == CalcKind.PRODUCT }
        // Negative product amounts are treated as 0.
        val net = productLines.associate { it.id to it.amountBani.coerceAtLeast(0L) }.toMutableMap()
        // Discount lines carry negative amounts, and positive ones contribute nothing.
        var billDiscount = lines.filter { it.kind == CalcKind.BILL_DISCOUNT }.sumOf { (-it.amountBani).coerceAtLeast(0L) }

        for (d in lines.filter { it.kind == CalcKind.ITEM_DISCOUNT }) {
            var remaining = (-d.amountBani).coerceAtLeast(0L)
            // An item discount is capped at its linked line's current net.
            val linked = d.linkId in net
            if (linked) {
                val pid = d.linkId!!
                val current = net.getValue(pid)
                val take = minOf(current, remaining)
                net[pid] = current - take
                remaining -= take
            }
            // A discount with no product left to apply it to falls through to the bill-level pool.
            billDiscount += remaining
        }

        if (billDiscount <= 0L) return productLines.associate { it.id to (net[it.id] ?: 0L) }
        // Spread the pool proportionally across the product lines that still have a positive net.
        val ids = productLines.map { it.id }
        val positiveIds = ids.filter { id -> (net[id] ?: 0L) > 0L }
        if (positiveIds.isEmpty()) return productLines.associate { it.id to (net[it.id] ?: 0L) }
        val gross = positiveIds.map { net.getValue(it) }
        // The pool is capped at the sum of positive nets, so a 1500 discount on nets totalling
        // 1000 uses only 1000.
        val pool = minOf(billDiscount, gross.sum())
        val parts = LargestRemainder.allocate(pool, gross)
        positiveIds.forEachIndexed { i, id -> net[id] = net.getValue(id) - parts[i] }
        return productLines.associate { it.id to (net[it.id] ?: 0L) }
    }

    fun extraTip(productsNetBani: Long, tip: TipSpec): Long {
        if (productsNetBani <= 0L) return 0L
        return when (tip.mode) {
            TipMode.PERCENT -> {
                val bp = tip.percentBasisPoints.coerceAtLeast(0)
                // This rounds half up: a net of 12345 at 1000 basis points gives (12345000 + 5000)
                // / 10000 = 1235.
                if (bp == 0) 0L else (productsNetBani * bp + 5000L) / 10000L
            }
            TipMode.FIXED -> tip.fixedBani.coerceAtLeast(0)
        }
    }

    private fun distributeTip(total: Long, weights: List<Long>): List<Long> {
        // A zero or negative total, or no people, gives all zeros.
        if (weights.isEmpty() || total <= 0L) return List(weights.size) { 0L }
        val sum = weights.sum()
        // If nobody has a positive subtotal, the tip is split equally instead.
        if (sum <= 0L) {
            return LargestRemainder.allocate(total, List(weights.size) { 1L })
        }
        return LargestRemainder.allocate(total, weights)
    }
}
