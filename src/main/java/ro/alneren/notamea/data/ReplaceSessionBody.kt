package ro.alneren.notamea.data

/**
 * The DAO-call body of [SessionRepository.replaceSession]: drops the single session row
 * (id 1) with its lines, people and assignments, and writes a fresh one for [step] and [photoPath].
 */
internal suspend fun replaceSessionBody(
    dao: NotaDao,
    step: String,
    photoPath: String?,
    now: Long,
) {
    // Session is one row with id 1; it and its rows are dropped before the fresh write.
    dao.deleteSession(SESSION_ID)
    dao.clearRows()
    dao.upsertSession(
        SessionEntity(SESSION_ID, step, step, photoPath, null, null, 0L, "PERCENT", 0, 0L, false, null, now),
    )
}
