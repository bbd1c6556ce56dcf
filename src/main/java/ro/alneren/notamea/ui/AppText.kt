package ro.alneren.notamea.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Composition-local carrier for the in-app [AppText] translator. Screens read it via
 * `LocalAppText.current`.
 *
 * Default: Romanian (`isEnglish = false`), so any screen rendered before a value is
 * provided still shows Romanian.
 */
val LocalAppText: ProvidableCompositionLocal<AppText> = staticCompositionLocalOf {
    // Static local: changing the provided language recomposes everything under the provider, not
    // just readers.
    AppText(isEnglish = false)
}
