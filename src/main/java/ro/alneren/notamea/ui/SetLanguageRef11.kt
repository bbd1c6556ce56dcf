/*
 * Accepts an AppLanguage and passes it unchanged to the view model's setLanguage.
 */
package ro.alneren.notamea.ui

internal class SetLanguageRef11(private val viewModel: NotaViewModel) : (AppLanguage) -> Unit {
    override fun invoke(language: AppLanguage) {
        viewModel.setLanguage(language)
    }
}
