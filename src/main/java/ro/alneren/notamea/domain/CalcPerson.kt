/*
 * Carries a person's id, name and order value, which assignments reference by id.
 */
package ro.alneren.notamea.domain

data class CalcPerson(val id: Long, val name: String, val order: Int)
