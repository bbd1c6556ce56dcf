/*
 * Orders people ascending by sortOrder; equal values compare as 0, so a stable sort keeps their
 * input order.
 */
package ro.alneren.notamea.ui

import ro.alneren.notamea.data.PersonEntity

// Ordoneaza persoanele dupa sortOrder.
class PersonSortOrderComparator : Comparator<PersonEntity> {
    override fun compare(a: PersonEntity, b: PersonEntity) = compareValues(a.sortOrder, b.sortOrder)
}
