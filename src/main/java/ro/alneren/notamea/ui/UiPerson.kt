/*
 * One person's id, name, initial and total, the total held as a Long.
 */
package ro.alneren.notamea.ui

data class UiPerson(val id: Long, val name: String, val initial: String, val totalBani: Long)
