/*
 * Exposes the view model's dismissBanner as a no-argument callback object.
 */
package ro.alneren.notamea.ui

private class DismissBannerAction(private val vm: NotaViewModel) : () -> Unit {
    override fun invoke() = vm.dismissBanner()
}
