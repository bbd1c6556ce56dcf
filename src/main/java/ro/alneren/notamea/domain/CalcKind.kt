package ro.alneren.notamea.domain

/** What a bill entry is. */
enum class CalcKind { PRODUCT, ITEM_DISCOUNT, BILL_DISCOUNT }
