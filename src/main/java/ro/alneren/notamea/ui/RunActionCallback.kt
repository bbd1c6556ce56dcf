/*
 * Adapts runAction into a function object that takes only the action string, holding the context,
 * view model and both launchers so every call forwards them unchanged.
 */
package ro.alneren.notamea.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

internal class RunActionCallback(
    private val context: Context,
    private val viewModel: NotaViewModel,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val gallery: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : (String) -> Unit {
    override fun invoke(action: String) = runAction(context, viewModel, cameraPermission, gallery, action)
}
