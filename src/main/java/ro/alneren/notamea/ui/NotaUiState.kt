/*
 * Holds one immutable snapshot of what the interface shows: the current screen, receipt lines and
 * people, money amounts as Long values, tip settings, an optional split result, and transient
 * flags such as banner, dialog and processing. As a data class, it changes only by building a new
 * instance, for example with copy(), and equality compares every field.
 */
package ro.alneren.notamea.ui

import ro.alneren.notamea.domain.SplitResult

/**
 * Every field has a default, so NotaUiState() is the state before loading: loaded is false, screen
 * is "START", lists are empty, amounts are zero and tip mode is "PERCENT". Nullable fields such as
 * differenceBani, split and dialog use null for no value, while printedTipBani and the tip amounts
 * start at 0L.
 */
data class NotaUiState(
    val loaded: Boolean = false,
    val screen: String = "START",
    val hasSession: Boolean = false,
    val productCount: Int = 0,
    val currentTotalBani: Long = 0L,
    val lines: List<UiLine> = emptyList(),
    val people: List<UiPerson> = emptyList(),
    val activePersonId: Long? = null,
    val activePersonName: String? = null,
    val photoPath: String? = null,
    val pendingPhotoPath: String? = null,
    val printedSubtotalBani: Long? = null,
    val printedTotalBani: Long? = null,
    val printedTipBani: Long = 0L,
    val productsNetBani: Long = 0L,
    val compareTotalBani: Long = 0L,
    val differenceBani: Long? = null,
    val differenceText: String? = null,
    val acceptedCalculated: Boolean = false,
    val tipMode: String = "PERCENT",
    val tipPercentBp: Int = 0,
    val tipFixedBani: Long = 0L,
    val extraTipBani: Long = 0L,
    val extraTipLabel: String = "Bacșiș",
    val split: SplitResult? = null,
    val assignedBani: Long = 0L,
    val progressText: String = "",
    val shareText: String = "",
    val cameraDenied: Boolean = false,
    val processing: Boolean = false,
    val banner: String? = null,
    val dialog: UiDialog? = null,
    val hasReviewFlags: Boolean = false,
    val hasDiscount: Boolean = false,
    val expandedPersonIds: Set<Long> = emptySet(),
    val language: AppLanguage = AppLanguage.RO
)
