/*
 * Two tip modes, matching TipSpec's percentBasisPoints and fixedBani fields.
 */
package ro.alneren.notamea.domain

enum class TipMode { PERCENT, FIXED }
