/*
 * Same forwarding as SetLanguageRef11: the given AppLanguage goes straight to setLanguage.
 */
package ro.alneren.notamea.ui

internal class SetLanguageRef18(private val viewModel: NotaViewModel) : (AppLanguage) -> Unit {
    override fun invoke(language: AppLanguage) {
        viewModel.setLanguage(language)
    }
}
