package ro.alneren.notamea.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Tiny SharedPreferences wrapper for the user's chosen app language. SharedPreferences
 * is synchronous, so the choice can be read directly.
 *
 * Default ([current]) is **Romanian**; only the stored value "en" selects English.
 */
class LanguageStore(context: Context) {
    /**
     * The application context keeps the store from holding an Activity alive.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("notamea", Context.MODE_PRIVATE)

    fun current(): AppLanguage =
        AppLanguage.from(prefs.getString(KEY, "ro"))

    fun save(language: AppLanguage) {
        // Only "en" or "ro" is stored; apply() updates memory at once and writes disk in the
        // background.
        prefs.edit().putString(KEY, if (language == AppLanguage.EN) "en" else "ro").apply()
    }

    private companion object {
        // Key of the language entry inside the `notamea` prefs file.
        const val KEY = "language"
    }
}
