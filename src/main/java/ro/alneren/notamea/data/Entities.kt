package ro.alneren.notamea.data

/**
 * A fixed session id, so upserting a session with it replaces that one row.
 */
const val SESSION_ID = 1L
