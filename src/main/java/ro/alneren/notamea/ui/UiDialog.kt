/*
 * Closed set of dialog kinds: being sealed, an exhaustive when must handle all seven, and only
 * four of them carry data.
 */
package ro.alneren.notamea.ui

sealed interface UiDialog {
    data object DeleteSession : UiDialog
    data class DeleteLine(val id: Long, val name: String) : UiDialog
    data class DeletePerson(val id: Long, val name: String) : UiDialog
    data class Replace(val action: String) : UiDialog
    data class Notice(val title: String, val body: String) : UiDialog
    data object ReviewFlags : UiDialog
    data object Difference : UiDialog
}
