package ro.alneren.notamea.ui

/** The two languages the app copy can be shown in. */
enum class AppLanguage {
    RO,
    EN;

    companion object {
        /**
         * Only exact "en" yields EN; null, "EN" or anything else yields RO.
         */
        fun from(raw: String?): AppLanguage =
            if (raw == "en") EN else RO
    }
}
