/*
 * Bundles the bill lines, people, assignments and tip settings for one calculation.
 */
package ro.alneren.notamea.domain

data class SplitInput(
    val lines: List<CalcLine>,
    val people: List<CalcPerson>,
    val assignments: List<CalcAssignment>,
    val tip: TipSpec = TipSpec(),
)
