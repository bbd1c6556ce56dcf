/*
 * Hosts the Compose UI. The activity gets its NotaViewModel through viewModels with a factory
 * built from itself, so the same instance survives recreation, then enables edge-to-edge drawing
 * and shows NotaApp.
 */
package ro.alneren.notamea

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import ro.alneren.notamea.ui.NotaApp
import ro.alneren.notamea.ui.NotaViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: NotaViewModel by viewModels { NotaViewModel.factory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { NotaApp(viewModel) }
    }
}
