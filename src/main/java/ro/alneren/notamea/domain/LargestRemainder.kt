package ro.alneren.notamea.domain

import kotlin.math.abs

/**
 * Splits an exact [total] (bani, may be negative) across [weights] proportionally, distributing
 * rounding leftovers by largest remainder so the parts always sum exactly to the total.
 */
object LargestRemainder {
    fun allocate(total: Long, weights: List<Long>): List<Long> {
        if (weights.isEmpty()) return emptyList()
        if (total == 0L) return List(weights.size) { 0L }
        val magnitude = abs(total)
        // A non-positive weight sum falls back to equal weights; otherwise negative weights count
        // as zero.
        val usedWeights = if (weights.sum() <= 0L) List(weights.size) { 1L } else weights.map { it.coerceAtLeast(0L) }
        val sum = usedWeights.sum()
        val base = LongArray(usedWeights.size) { (usedWeights[it] * magnitude) / sum }
        var remainder = magnitude - base.sum()
        val frac = LongArray(usedWeights.size) { (usedWeights[it] * magnitude) % sum }
        val order = usedWeights.indices.sortedWith(compareByDescending<Int> { frac[it] }.thenBy { it })
        var i = 0
        // Each fraction is below sum, so remainder is below the part count and no part gets more
        // than one extra.
        while (remainder > 0) {
            base[order[i % order.size]] += 1
            remainder--
            i++
        }
        // Splitting the magnitude and negating keeps signs symmetric: -10 over [1,1,1] gives
        // [-4,-3,-3], ties going to the lowest index.
        return if (total < 0) base.map { -it } else base.toList()
    }
}
