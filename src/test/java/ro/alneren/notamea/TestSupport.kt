package ro.alneren.notamea

import ro.alneren.notamea.data.NotaDatabase

/**
 * The app keeps one database for the process, and Robolectric gives each test new files but the
 * same statics: drop it after each test so the next one starts with no bill.
 */
fun resetDatabase() {
    val field = NotaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as NotaDatabase?)?.close()
    field.set(null, null)
}
