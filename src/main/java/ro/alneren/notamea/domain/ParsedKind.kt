/*
 * Labels each ParsedLine's kind: product, item discount, bill discount or ambiguous.
 */
package ro.alneren.notamea.domain

enum class ParsedKind { PRODUCT, ITEM_DISCOUNT, BILL_DISCOUNT, AMBIGUOUS }
