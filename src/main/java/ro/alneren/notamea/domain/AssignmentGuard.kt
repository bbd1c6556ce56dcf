package ro.alneren.notamea.domain

object AssignmentGuard {

    /**
     * Checks whether reducing a line to [newQuantityMilli] pieces leaves fewer pieces than
     * are already assigned. Returns a Romanian message listing who holds what (so the user
     * can reassign), or null when the reduction is safe.
     * [holders] is one entry per person with their pieces on this line.
     */
    fun reductionConflict(
        newQuantityMilli: Long,
        holders: List<Pair<String, Long>>,
    ): String? {
        val held = holders.sumOf { it.second }
        // Equal to held passes: holders 1000 and 500 milli allow 1500, but 1400 conflicts.
        if (newQuantityMilli >= held) return null
        // Holders with zero pieces are left out, since there is nothing to reassign.
        val who = holders
            .filter { it.second > 0 }
            .joinToString(", ") { "${it.first}: ${MoneyFormat.formatQuantity(it.second)} bucăți" }
        return "Cantitatea nouă este ${MoneyFormat.formatQuantity(newQuantityMilli)}, dar sunt deja atribuite " +
            "${MoneyFormat.formatQuantity(held)} bucăți. Reatribuie: $who."
    }

    /**
     * Whether [addMilli] more pieces may be assigned on a line whose quantity is
     * [lineQuantityMilli], when [assignedMilli] pieces are already assigned.
     * True when both amounts are positive and the running total stays within the line quantity.
     */
    fun canAddPieces(lineQuantityMilli: Long, assignedMilli: Long, addMilli: Long): Boolean =
        addMilli > 0 && lineQuantityMilli > 0 && assignedMilli + addMilli <= lineQuantityMilli
}
