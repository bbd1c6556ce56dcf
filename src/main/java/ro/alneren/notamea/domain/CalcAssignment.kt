package ro.alneren.notamea.domain

/** line ↔ person assignment; quantity in milli-units, shared = part of a shared line. */
data class CalcAssignment(
    val lineId: Long,
    val personId: Long,
    val quantityMilli: Long = 0,
    val shared: Boolean = false,
)
