/*
 * Keeps one bill-splitting session in the Room database and offers the screens one API for it:
 * starting it by hand or from a photo, storing parsed receipt lines, editing people, products and
 * discounts, and recording who takes which pieces or shares of each line. Session-wide queries all
 * use SESSION_ID, so there is one session row with its own lines, people and assignments. Reads
 * come through observe, which is live, or current, which is a one-off read. Changes to printed
 * totals, products, discounts or lines also set accepted to false, so an accepted calculation must
 * be accepted again. Validation failures come back as Romanian message strings, and null means
 * success.
 */
package ro.alneren.notamea.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import ro.alneren.notamea.domain.AssignmentGuard
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.domain.ParsedReceipt

/**
 * Works on the database and the photo store together, so that deleting or replacing a session also
 * removes the stored receipt photo.
 */
class SessionRepository(
    private val database: NotaDatabase,
    private val photos: PhotoStore,
) {
    private val dao = database.dao()

    /**
     * combine emits a new snapshot whenever any of the four queries emits, but only after each of
     * them has emitted once, so the screen sees session, lines, people and assignments from the
     * same moment.
     */
    fun observe(): Flow<SessionSnapshot?> = combine(
        dao.observeSession(SESSION_ID),
        dao.observeLines(SESSION_ID),
        dao.observePeople(SESSION_ID),
        dao.observeAssignments(SESSION_ID),
    ) { session, lines, people, assignments -> buildSessionSnapshot(session, lines, people, assignments) }

    /**
     * Returns null when no session row exists. Otherwise it reads the lines, people and
     * assignments with four separate queries.
     */
    suspend fun current(): SessionSnapshot? {
        val session = dao.getSession(SESSION_ID) ?: return null
        return SessionSnapshot(
            session = session,
            lines = dao.getLines(SESSION_ID),
            people = dao.getPeople(SESSION_ID),
            assignments = dao.getAssignments(SESSION_ID),
        )
    }

    /**
     * A manual session skips photo processing and goes straight to the review step.
     */
    suspend fun startManual() = replaceSession(photoPath = null, step = "REVIEW")

    suspend fun startFromPhoto(path: String) =
        replaceSession(photoPath = path, step = "PROCESSING")

    suspend fun deleteSession() {
        val old = dao.getSession(SESSION_ID)
        // The session row and all its rows are removed together, so no lines or people are left
        // without their session.
        database.withTransaction {
            dao.deleteSession(SESSION_ID)
            dao.clearRows()
        }
        // The photo path was read before the rows were deleted. The file is removed only after the
        // transaction, and the call is made even when there was no session or no photo.
        photos.delete(old?.photoPath)
    }

    suspend fun saveParsed(parsed: ParsedReceipt) {
        database.withTransaction {
            // If the session was deleted while parsing ran, the result is dropped.
            val current = dao.getSession(SESSION_ID) ?: return@withTransaction
            // Any lines already there are replaced by the parsed ones.
            dao.getLines(SESSION_ID).forEach { dao.deleteLine(it.id) }
            // Maps each parsed line's index to its new row id. The links in the next pass need
            // this map because parsed lines point to their product by index, not by id.
            val inserted = mutableMapOf<Int, Long>()
            parsed.lines.forEachIndexed { index, line ->
                inserted[index] = dao.insertLine(
                    LineEntity(
                        sessionId = SESSION_ID,
                        sortOrder = index,
                        name = line.name,
                        quantityMilli = line.quantityMilli,
                        amountBani = line.amountBani,
                        kind = line.kind.name,
                        needsReview = line.needsReview,
                        originalText = line.originalText,
                        linkLineId = null,
                    ),
                )
            }
            // Second pass: every line now has an id. For example, with a product at index 0 and a
            // discount at index 1 linked to 0, the discount's row gets the product's new id. A
            // link to an index that was never inserted is skipped.
            parsed.lines.forEachIndexed { index, line ->
                line.linkedProductIndex?.let { productIndex ->
                    inserted[productIndex]?.let { productId ->
                        dao.updateLink(inserted.getValue(index), productId)
                    }
                }
            }
            // The printed subtotal and total can be null, but a missing printed tip is stored as
            // 0.
            dao.upsertSession(
                current.copy(
                    step = "REVIEW",
                    status = "REVIEW",
                    printedSubtotalBani = parsed.subtotalBani,
                    printedTotalBani = parsed.totalBani,
                    printedTipBani = parsed.printedTipBani ?: 0L,
                    accepted = false,
                    updatedAtMillis = System.currentTimeMillis(),
                ),
            )
        }
    }

    suspend fun goHome() = dao.goHome(SESSION_ID, System.currentTimeMillis())

    suspend fun restoreCheckpoint() = dao.restoreCheckpoint(SESSION_ID, System.currentTimeMillis())

    suspend fun advance(step: String) = dao.advance(SESSION_ID, step, System.currentTimeMillis())

    suspend fun acceptCalculated(accepted: Boolean) =
        dao.updateAccepted(SESSION_ID, accepted, System.currentTimeMillis())

    suspend fun updateTip(mode: String, percentBp: Int, fixedBani: Long) =
        dao.updateTip(SESSION_ID, mode, percentBp, fixedBani, System.currentTimeMillis())

    /**
     * New printed figures make the earlier acceptance invalid, so accepted is cleared after them.
     */
    suspend fun updatePrinted(total: Long?, tip: Long, subtotal: Long?) {
        dao.updatePrinted(SESSION_ID, total, tip, subtotal, System.currentTimeMillis())
        dao.updateAccepted(SESSION_ID, false, System.currentTimeMillis())
    }

    suspend fun setActivePerson(personId: Long?) =
        dao.updateActivePerson(SESSION_ID, personId, System.currentTimeMillis())

    suspend fun addPerson(rawName: String): String? {
        // Whitespace is collapsed before the length and duplicate checks, so "  Ana   Maria " is
        // stored as "Ana Maria" and is the same as "ana maria".
        val name = rawName.trim().replace(Regex("\\s+"), " ")
        // A length of 41 or more is rejected, so names of 1 to 40 characters pass.
        if (name.isEmpty() || name.length >= 41) return "Introdu un nume de cel mult 40 de caractere."
        if (name.any { it.isISOControl() }) return "Numele nu este valid."
        val people = dao.getPeople(SESSION_ID)
        if (people.size >= 20) return "Poți adăuga cel mult 20 de persoane."
        if (people.any { it.name.equals(name, ignoreCase = true) }) return "Numele există deja."
        // New people go after the highest sort order. With none yet this gives 0.
        val position = (dao.maxPersonOrder(SESSION_ID) ?: -1) + 1
        val insertedId = dao.insertPerson(
            PersonEntity(sessionId = SESSION_ID, sortOrder = position, name = name),
        )
        // The first person added becomes the active one when nobody is active.
        if (dao.getSession(SESSION_ID)?.activePersonId == null) {
            dao.updateActivePerson(SESSION_ID, insertedId, System.currentTimeMillis())
        }
        return null
    }

    suspend fun renamePerson(personId: Long, rawName: String): String? {
        val name = rawName.trim().replace(Regex("\\s+"), " ")
        if (name.isEmpty() || name.length >= 41) return "Introdu un nume de cel mult 40 de caractere."
        if (name.any { it.isISOControl() }) return "Numele nu este valid."
        val people = dao.getPeople(SESSION_ID)
        // The person's own id is left out of the duplicate check, so renaming to a different case
        // of the same name is allowed.
        if (people.none { it.id == personId }) return "Persoana nu mai există."
        if (people.any { it.id != personId && it.name.equals(name, ignoreCase = true) }) {
            return "Numele există deja."
        }
        dao.renamePerson(personId, name)
        return null
    }

    suspend fun deletePerson(personId: Long) {
        val session = dao.getSession(SESSION_ID) ?: return
        dao.deletePerson(personId)
        // Their pieces and shares go back to the lines.
        dao.getAssignments(SESSION_ID).filter { it.personId == personId }.forEach { dao.deleteAssignment(it.id) }
        // If the deleted person was active, the first remaining person becomes active, or nobody
        // when the list is empty.
        if (session.activePersonId == personId) {
            val next = dao.getPeople(SESSION_ID).firstOrNull()?.id
            dao.updateActivePerson(SESSION_ID, next, System.currentTimeMillis())
        }
    }

    suspend fun saveProduct(
        id: Long?,
        nameRaw: String,
        quantityRaw: String,
        amountRaw: String,
    ): String? {
        val name = nameRaw.trim().replace(Regex("\\s+"), " ")
        // MoneyFormat.MAX_NAME_LENGTH sets the limit, and the message names 120 characters.
        if (name.isEmpty() || name.length > MoneyFormat.MAX_NAME_LENGTH) return "Denumirea trebuie să aibă între 1 și 120 de caractere."
        if (name.any { it.isISOControl() }) return "Denumirea nu este validă."
        val quantity = MoneyFormat.parseQuantityMilli(quantityRaw)
            ?: return "Cantitatea nu este validă."
        val amount = MoneyFormat.parseLeiToBani(amountRaw)
            ?: return "Totalul rândului nu este valid."
        if (amount <= 0L) return "Totalul rândului trebuie să fie mai mare decât zero."
        // Before an existing product's quantity is changed, AssignmentGuard checks it against the
        // pieces people already hold. A conflict message from it stops the save.
        if (id != null) {
            AssignmentGuard.reductionConflict(quantity, pieceHolders(id))?.let { return it }
        }
        // Only product and ambiguous lines count toward the 200 limit, and the limit applies only
        // when adding.
        val productCount = dao.getLines(SESSION_ID).count {
            it.kind == "PRODUCT" || it.kind == "AMBIGUOUS"
        }
        if (id == null && productCount >= 200) return "Poți adăuga cel mult 200 de produse."
        if (id != null) {
            val old = dao.getLine(id) ?: return "Produsul nu mai există."
            dao.updateLine(
                id,
                name,
                quantity,
                amount,
                "PRODUCT",
                false,
                null,
            )
            if (old.originalText.isBlank()) {
                dao.updateLine(id, name, quantity, amount, "PRODUCT", false, null)
            }
        } else {
            // New lines get the next sort order after all existing lines, discounts included.
            val position = (dao.maxLineOrder(SESSION_ID) ?: -1) + 1
            dao.insertLine(
                LineEntity(
                    sessionId = SESSION_ID,
                    sortOrder = position,
                    name = name,
                    quantityMilli = quantity,
                    amountBani = amount,
                    kind = "PRODUCT",
                    needsReview = false,
                    originalText = name,
                    linkLineId = null,
                ),
            )
        }
        dao.updateAccepted(SESSION_ID, false, System.currentTimeMillis())
        return null
    }

    suspend fun saveDiscount(
        id: Long?,
        nameRaw: String,
        amountRaw: String,
        onWholeBill: Boolean,
        linkLineId: Long?,
    ): String? {
        // A blank name falls back to "Reducere", so only the length is checked here.
        val name = nameRaw.trim().replace(Regex("\\s+"), " ").ifEmpty { "Reducere" }
        if (name.length > MoneyFormat.MAX_NAME_LENGTH) return "Denumirea este prea lungă."
        val amount = MoneyFormat.parseLeiToBani(amountRaw)
            ?: return "Suma reducerii nu este validă."
        if (amount <= 0L) return "Suma reducerii trebuie să fie mai mare decât zero."
        val kind = if (onWholeBill) "BILL_DISCOUNT" else "ITEM_DISCOUNT"
        // A bill discount never keeps a product link. An item discount must have one.
        val link = if (onWholeBill) null else linkLineId
        if (!onWholeBill && link == null) return "Alege produsul căruia îi aparține reducerea."
        if (id != null) {
            // A discount is stored as one unit (1_000 milli) with a negative amount, so a 500 bani
            // discount becomes amountBani -500.
            dao.updateLine(id, name, 1_000L, -amount, kind, false, link)
        } else {
            val position = (dao.maxLineOrder(SESSION_ID) ?: -1) + 1
            dao.insertLine(
                LineEntity(
                    sessionId = SESSION_ID,
                    sortOrder = position,
                    name = name,
                    quantityMilli = 1_000L,
                    amountBani = -amount,
                    kind = kind,
                    needsReview = false,
                    originalText = name,
                    linkLineId = link,
                ),
            )
        }
        dao.updateAccepted(SESSION_ID, false, System.currentTimeMillis())
        return null
    }

    suspend fun deleteLine(lineId: Long) {
        database.withTransaction {
            // Discounts linked to the line are detached and its assignments removed before the
            // line itself is deleted, so no row is left pointing at a missing line.
            dao.detachDiscounts(lineId)
            dao.deleteAssignmentsForLine(lineId)
            dao.deleteLine(lineId)
            dao.updateAccepted(SESSION_ID, false, System.currentTimeMillis())
        }
    }

    suspend fun toggleWholeLine(lineId: Long, personId: Long): String? {
        val line = dao.getLine(lineId) ?: return "Produsul nu mai există."
        if (!line.isAssignable()) return "Acest rând nu se atribuie."
        val assignments = dao.getAssignments(SESSION_ID).filter { it.lineId == lineId }
        val own = assignments.firstOrNull { it.personId == personId }
        // A second tap by the same person undoes their pick, whether they held pieces or a share.
        if (own?.quantityMilli ?: 0L > 0L || own?.shared == true) {
            dao.deleteAssignment(own!!.id)
            return null
        }
        // Only other people's non-empty or shared rows block the pick. Their names are listed in
        // the message.
        val occupied = assignments.filter { it.personId != personId && (it.quantityMilli > 0L || it.shared) }
        if (occupied.isNotEmpty()) {
            return "Este deja ales de ${namesOf(occupied.map { it.personId })}."
        }
        // Any shared row blocks a whole-line pick, even one belonging to this person.
        if (assignments.any { it.shared }) {
            return "Produsul este împărțit. Anulează împărțirea ca să îl alegi."
        }
        dao.insertAssignment(
            AssignmentEntity(lineId = lineId, personId = personId, quantityMilli = line.quantityMilli, shared = false),
        )
        return null
    }

    suspend fun changePieces(
        lineId: Long,
        personId: Long,
        deltaMilli: Long,
    ): String? {
        val line = dao.getLine(lineId) ?: return "Produsul nu mai există."
        if (!line.isAssignable()) return "Acest rând nu se atribuie."
        val assignments = dao.getAssignments(SESSION_ID).filter { it.lineId == lineId }
        if (assignments.any { it.shared }) {
            return "Produsul este împărțit. Anulează împărțirea ca să alegi bucăți."
        }
        val own = assignments.firstOrNull { it.personId == personId }
        // Applies the change to the person's current count. For example, with own 1_000 and delta
        // -1_000, the new value is 0 and the row is deleted.
        val newValue = (own?.quantityMilli ?: 0L) + deltaMilli
        // A decrease below zero, such as -1_000 with no pieces held, changes nothing and returns
        // no error.
        if (newValue < 0L) return null
        // Pieces held by everyone else. AssignmentGuard decides whether the new count still fits
        // the line's quantity.
        val used = assignments.filter { it.personId != personId }.sumOf { it.quantityMilli }
        if (newValue > 0L && !AssignmentGuard.canAddPieces(line.quantityMilli, used, newValue)) {
            return "Nu mai sunt bucăți disponibile."
        }
        when {
            // When there is no own row and the new value is 0, nothing is written.
            newValue == 0L && own != null -> dao.deleteAssignment(own.id)
            own == null -> if (newValue > 0L) {
                dao.insertAssignment(
                    AssignmentEntity(lineId = lineId, personId = personId, quantityMilli = newValue, shared = false),
                )
            }
            else -> dao.updateAssignment(own.id, newValue, false)
        }
        return null
    }

    /**
     * Shares a product line among at least two distinct people.
     */
    suspend fun shareLine(lineId: Long, personIds: List<Long>): String? {
        val line = dao.getLine(lineId) ?: return "Produsul nu mai există."
        if (!line.isAssignable()) return "Acest rând nu se poate împărți."
        // Repeated ids count once, so [4, 4] is rejected while [4, 4, 7] shares between two
        // people.
        val chosen = personIds.distinct()
        if (chosen.size < 2) return "Alege cel puțin două persoane."
        database.withTransaction { shareLineBody(dao, lineId, chosen) }
        return null
    }

    /**
     * Removes every assignment on the line, whole picks and pieces as well as shares.
     */
    suspend fun clearShare(lineId: Long) = dao.deleteAssignmentsForLine(lineId)

    private suspend fun replaceSession(photoPath: String?, step: String) {
        val old = dao.getSession(SESSION_ID)
        // The old photo is deleted only when it differs from the new path, so restarting with the
        // same photo keeps the file.
        old?.photoPath?.takeIf { it != photoPath }?.let { photos.delete(it) }
        val now = System.currentTimeMillis()
        database.withTransaction { replaceSessionBody(dao, step, photoPath, now) }
    }

    /**
     * Lists who holds whole pieces of the line and how many, with "Persoană" for a person row that
     * no longer exists. Shared and zero rows are skipped.
     */
    private suspend fun pieceHolders(lineId: Long): List<Pair<String, Long>> {
        val people = dao.getPeople(SESSION_ID).associateBy { it.id }
        return dao.getAssignments(SESSION_ID)
            .filter { it.lineId == lineId && !it.shared && it.quantityMilli > 0L }
            .map { (people[it.personId]?.name ?: "Persoană") to it.quantityMilli }
    }

    /**
     * Each name appears once even if it shows up in several rows. Unknown ids read as "altcineva".
     */
    private suspend fun namesOf(personIds: List<Long>): String {
        val people = dao.getPeople(SESSION_ID).associateBy { it.id }
        return personIds.map { people[it]?.name ?: "altcineva" }.distinct().joinToString(", ")
    }

    /**
     * Only product and ambiguous lines can be picked or shared. Discount lines cannot.
     */
    private fun LineEntity.isAssignable(): Boolean =
        kind == "PRODUCT" || kind == "AMBIGUOUS"
}

/** Drops the session's lines, their assignments and its people. */
internal suspend fun NotaDao.clearRows() {
    // Each line's assignments are removed before the line, and people are deleted only after all
    // lines.
    getLines(SESSION_ID).forEach { deleteAssignmentsForLine(it.id); deleteLine(it.id) }
    getPeople(SESSION_ID).forEach { deletePerson(it.id) }
}
