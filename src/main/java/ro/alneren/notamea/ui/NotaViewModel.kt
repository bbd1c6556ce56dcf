/*
 * Drives the bill-splitting screens by merging the persisted session snapshot from the repository
 * with short-lived overlay state and the chosen language into a single NotaUiState stream. User
 * actions either update the in-memory overlay, or launch coroutines that write to the repository.
 * The overlay covers the screen on top, dialogs, banners and lines hidden while a delete is
 * pending. The repository's next snapshot flows back through mapState. Photos are copied on
 * Dispatchers.IO and then scanned under a mutex and a scanning flag, so only one read runs at a
 * time. An init collector re-reads a photo whose session sits at PROCESSING with no lines, and
 * mapState recalculates the split on every emission to derive totals, per-person amounts, the
 * difference check and the line rows.
 */
package ro.alneren.notamea.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ro.alneren.notamea.data.AssignmentEntity
import ro.alneren.notamea.data.LineEntity
import ro.alneren.notamea.data.NotaDatabase
import ro.alneren.notamea.data.OcrScanner
import ro.alneren.notamea.data.PhotoStore
import ro.alneren.notamea.data.SessionRepository
import ro.alneren.notamea.data.SessionSnapshot
import ro.alneren.notamea.domain.BillCheck
import ro.alneren.notamea.domain.CalcAssignment
import ro.alneren.notamea.domain.CalcKind
import ro.alneren.notamea.domain.CalcLine
import ro.alneren.notamea.domain.CalcPerson
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.domain.ParsedReceipt
import ro.alneren.notamea.domain.SplitCalculator
import ro.alneren.notamea.domain.SplitInput
import ro.alneren.notamea.domain.SplitText
import ro.alneren.notamea.domain.TipMode
import ro.alneren.notamea.domain.TipSpec

/** Screen state and user actions for the bill-splitting flow. */
class NotaViewModel(
    internal val repository: SessionRepository,
    internal val photos: PhotoStore,
    internal val scanner: OcrScanner,
    internal val importContext: Context,
) : ViewModel() {
    /**
     * Persists the chosen language; its stored value seeds both the language flow below and the
     * initial UI state.
     */
    private val languages = LanguageStore(importContext)
    private val language = MutableStateFlow(languages.current())
    /**
     * Overlay state held only in memory and never written to the repository. It holds the screen
     * shown above the session step, a photo awaiting confirmation, status flags and messages,
     * expanded person rows, and ids of lines hidden while their deletion is pending.
     */
    private data class Transient(
        val screen: String? = null,
        val pendingPhoto: String? = null,
        val processing: Boolean = false,
        val cameraDenied: Boolean = false,
        val banner: String? = null,
        val dialog: UiDialog? = null,
        val expanded: Set<Long> = emptySet(),
        val removedLineIds: Set<Long> = emptySet(),
    )

    private val transientState = MutableStateFlow(Transient())
    /**
     * Held for the whole of a scan; reread only tries it and skips when it is busy, while
     * scanStored waits for it.
     */
    internal val scanGate = Mutex()

    /**
     * Any emission of the snapshot, the overlay or the language rebuilds the whole screen state
     * through mapState. WhileSubscribed(5_000) keeps the upstream collected for five seconds after
     * the last collector leaves, and the initial value carries only the stored language.
     */
    val ui: StateFlow<NotaUiState> = combine(repository.observe(), transientState, language) { snapshot, t, lang ->
        mapState(snapshot, t, lang)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        NotaUiState(language = languages.current()),
    )

    /** Set while a scan is running; prevents starting a second one. */
    private var scanning = false
    /** Photo that was already re-read once, so a failed read is not retried again. */
    internal var retriedPhoto: String? = null

    init {
        viewModelScope.launch {
            // Re-reads the photo of a session found at PROCESSING with no lines. The scanning
            // check skips the snapshot produced by scanStored's own startFromPhoto, because
            // scanStored sets the flag before launching. retriedPhoto limits each photo path to
            // one retry from here, since this collector runs on every snapshot emission.
            repository.observe().collect { snapshot ->
                val lastPhoto = snapshot?.session?.photoPath
                if (snapshot?.session?.step == "PROCESSING" && lastPhoto != null && snapshot.lines.isEmpty()
                    && !scanning && retriedPhoto != lastPhoto) {
                    retriedPhoto = lastPhoto
                    reread(lastPhoto)
                }
            }
        }
    }

    /**
     * Looked up on each access, so messages built after setLanguage already use the new language.
     */
    internal val text: AppText get() = AppText.of(language.value)

    /**
     * Saves the choice first, then updates the flow, which makes ui recompute with the new texts.
     */
    fun setLanguage(value: AppLanguage) {
        languages.save(value)
        language.value = value
    }

    fun newCaptureFile(): File = photos.newTempFile()
    /**
     * Does nothing when there is no session, since there is no bill to replace.
     */
    fun askReplace(action: String) { if (ui.value.hasSession) transientState.update { it.copy(dialog = UiDialog.Replace(action)) } }

    /**
     * Clears cameraDenied, banner and dialog so an earlier refusal notice does not stay over the
     * camera.
     */
    fun openCamera() = transientState.update { it.copy(screen = "CAMERA", cameraDenied = false, banner = null, dialog = null) }
    fun onCameraDenied() = transientState.update { it.copy(screen = null, cameraDenied = true, banner = text.cameraUnavailable) }
    fun showBanner(message: String) = transientState.update { it.copy(screen = null, banner = message) }

    /** Closes a secondary screen and discards the pending photo, without touching the bill. */
    fun closeOverlay() {
        // The path is read before it is cleared so the discarded capture file is also removed from
        // disk.
        transientState.value.pendingPhoto?.let { File(it).delete() }
        transientState.update { it.copy(screen = null, pendingPhoto = null) }
    }

    fun openInfo() = transientState.update { it.copy(screen = "INFO", banner = null, dialog = null) }
    /** Shows the captured photo for confirmation. */
    fun onCaptured(path: String) = transientState.update { it.copy(screen = "CONFIRM", pendingPhoto = path) }

    /**
     * Deletes the rejected capture and goes back to the camera for a new shot.
     */
    fun retake() {
        transientState.value.pendingPhoto?.let { File(it).delete() }
        transientState.update { it.copy(screen = "CAMERA", pendingPhoto = null) }
    }

    fun usePendingPhoto() {
        // Returns when no photo is waiting for confirmation. The persist step runs on
        // Dispatchers.IO, and runCatching turns any exception into a null result.
        val path = transientState.value.pendingPhoto ?: return
        viewModelScope.launch {
            transientState.update { it.copy(screen = null, processing = true) }
            val stored = withContext(Dispatchers.IO) {
                runCatching {
                    PendingPhotoPersist(this@NotaViewModel, path)()
                }.getOrNull()
            }
            // A failed copy drops the capture and returns to the camera with a notice, so the user
            // can take the photo again.
            if (stored == null) {
                File(path).delete()
                transientState.update {
                    it.copy(screen = "CAMERA", pendingPhoto = null, processing = false, banner = text.imageUnreadable)
                }
            } else {
                // processing stays on here; scanStored clears it in its finally block, and ignores
                // the call if a scan is already flagged as running.
                scanStored(stored.absolutePath)
            }
        }
    }

    /**
     * Gallery import: a failed copy only clears processing and shows a banner, leaving the user
     * where they were, with no capture file to delete.
     */
    fun onPhotoPicked(uri: Uri) {
        viewModelScope.launch {
            transientState.update { it.copy(screen = null, processing = true, dialog = null) }
            val stored = withContext(Dispatchers.IO) {
                runCatching {
                    StoredPhotoCopy(this@NotaViewModel, uri)()
                }.getOrNull()
            }
            if (stored == null) {
                transientState.update { it.copy(processing = false, banner = text.imageUnreadableGallery) }
            } else {
                scanStored(stored.absolutePath)
            }
        }
    }

    fun onImportCancelled() = transientState.update { it.copy(banner = text.importCancelled) }

    fun startManual() {
        viewModelScope.launch {
            // Clears hidden line ids left from a previous bill before the repository starts an
            // empty manual session; processing is shown while that write runs.
            transientState.update { it.copy(screen = null, processing = true, dialog = null, removedLineIds = emptySet()) }
            repository.startManual()
            transientState.update { it.copy(pendingPhoto = null, processing = false, banner = null) }
        }
    }

    fun continueSession() {
        viewModelScope.launch {
            transientState.update { it.copy(screen = null, dialog = null) }
            // The overlay is closed first so the restored session step is what the user sees.
            repository.restoreCheckpoint()
        }
    }

    fun askDeleteSession() = transientState.update { it.copy(dialog = UiDialog.DeleteSession) }

    fun confirmDeleteSession() {
        viewModelScope.launch {
            repository.deleteSession()
            // Replaces the whole overlay with defaults, which also drops expanded rows, hidden
            // line ids, the dialog and any pending photo reference, keeping only the deletion
            // notice.
            transientState.value = Transient(banner = text.noteDeleted)
        }
    }

    /**
     * Cancelling a line deletion brings the line back by removing its id from the hidden set; any
     * other dialog is just closed.
     */
    fun dismissDialog() = transientState.update {
        val line = it.dialog as? UiDialog.DeleteLine
        it.copy(dialog = null, removedLineIds = if (line == null) it.removedLineIds else it.removedLineIds - line.id)
    }
    fun dismissBanner() = transientState.update { it.copy(banner = null) }

    fun back() {
        // Reads the screen computed by mapState, so an overlay screen takes priority over the
        // session step.
        when (ui.value.screen) {
            // Each screen returns to the previous step.
            "RESULT" -> launchAdvance("TIP")
            "TIP" -> launchAdvance("ASSIGN")
            "ASSIGN" -> launchAdvance("REVIEW")
            "REVIEW" -> viewModelScope.launch {
                // REVIEW has no earlier step, so back leaves the bill and goes home.
                repository.goHome()
                transientState.update { it.copy(screen = null, dialog = null) }
            }
            "CAMERA" -> closeOverlay()
            "INFO" -> closeOverlay()
            "CONFIRM" -> retake()
            "PROCESSING" -> Unit // do not leave while it reads
            else -> closeOverlay()
        }
    }

    fun continueFromReview() {
        val state = ui.value
        // Checks run in order: no assignable line stops with a notice, flagged lines open the
        // review dialog, and only after both comes the total check.
        if (state.lines.none { it.assignable }) {
            showNotice(text.emptyBillTitle, text.emptyBillBody)
            return
        }
        if (state.hasReviewFlags) {
            transientState.update { it.copy(dialog = UiDialog.ReviewFlags) }
            return
        }
        afterReviewFlags()
    }

    /** Asks about a total difference before moving on to assignment. */
    fun afterReviewFlags() {
        val state = ui.value
        val difference = state.differenceBani
        // A null or zero difference passes straight on, and once the calculated total has been
        // accepted the dialog is not shown again.
        if (difference != null && difference != 0L && !state.acceptedCalculated) {
            transientState.update { it.copy(dialog = UiDialog.Difference) }
            return
        }
        launchAdvance("ASSIGN")
    }

    fun acceptCalculatedTotal() {
        viewModelScope.launch {
            // Acceptance is stored before advancing; mapState reads it back as acceptedCalculated,
            // so afterReviewFlags skips the dialog from then on.
            repository.acceptCalculated(true)
            repository.advance("ASSIGN")
            transientState.update { it.copy(screen = null, dialog = null) }
        }
    }

    /** Moves on to the tip only when there are people and every product is assigned. */
    fun finishAssign() {
        val state = ui.value
        if (state.people.isEmpty()) {
            showNotice(text.addPeopleTitle, text.addPeopleBody)
            return
        }
        // A missing split counts as nothing left unassigned.
        val unassigned = state.split?.unassigned.orEmpty()
        if (unassigned.isNotEmpty()) {
            showNotice(text.itemsLeftTitle, SplitText.unassignedMessage(unassigned, text.english))
            return
        }
        launchAdvance("TIP")
    }

    fun showResult() = launchAdvance("RESULT")

    fun openProducts() = launchAdvance("REVIEW")

    fun openTip() = launchAdvance("TIP")

    fun goHome() {
        viewModelScope.launch {
            repository.goHome()
            transientState.update { it.copy(screen = null, dialog = null) }
        }
    }
    fun openAssign() = launchAdvance("ASSIGN")

    fun addPerson(rawName: String) {
        viewModelScope.launch {
            repository.addPerson(rawName)?.let { showNotice(text.personTitle, text.translateError(it)) }
        }
    }

    fun renamePerson(id: Long, rawName: String) {
        viewModelScope.launch {
            repository.renamePerson(id, rawName)?.let { showNotice(text.personTitle, text.translateError(it)) }
        }
    }
    fun askDeletePerson(id: Long, name: String) = transientState.update { it.copy(dialog = UiDialog.DeletePerson(id, name)) }

    fun confirmDeletePerson() {
        val person = transientState.value.dialog as? UiDialog.DeletePerson ?: return
        viewModelScope.launch {
            repository.deletePerson(person.id)
            transientState.update { it.copy(dialog = null) }
        }
    }

    fun setActivePerson(id: Long) {
        viewModelScope.launch { repository.setActivePerson(id) }
    }

    /** Makes the next person in the list active, wrapping around to the first. */
    fun nextPerson() {
        val people = ui.value.people
        if (people.isEmpty()) {
            showNotice(text.peopleTitle, text.addNameFirst)
            return
        }
        // indexOfFirst gives -1 when no person matches the active id, so (-1 + 1).mod(size) picks
        // the first person; with three people and the last one active, (2 + 1).mod(3) wraps to
        // index 0.
        val currentIndex = people.indexOfFirst { it.id == ui.value.activePersonId }
        val next = people[(currentIndex + 1).mod(people.size)]
        setActivePerson(next.id)
    }

    fun toggleLine(lineId: Long) {
        val person = ui.value.activePersonId
        // Assignment always needs an active person; without one only a notice is shown and nothing
        // is written.
        if (person == null) showNotice(text.activePersonTitle, text.choosePerson)
        else viewModelScope.launch {
            // A non-null result from the repository is an error key, translated into the current
            // language for the notice.
            repository.toggleWholeLine(lineId, person)?.let { showNotice(text.assignTitleNotice, text.translateError(it)) }
        }
    }

    fun changePieces(lineId: Long, deltaMilli: Long) {
        // deltaMilli uses the same thousandths of a piece as quantityMilli, so 1000 is one whole
        // piece.
        val person = ui.value.activePersonId
        if (person == null) showNotice(text.activePersonTitle, text.choosePerson)
        else viewModelScope.launch {
            repository.changePieces(lineId, person, deltaMilli)?.let {
                showNotice(text.assignTitleNotice, text.translateError(it))
            }
        }
    }

    fun shareLine(lineId: Long, personIds: List<Long>) {
        viewModelScope.launch {
            repository.shareLine(lineId, personIds)?.let { showNotice(text.shareTitleNotice, text.translateError(it)) }
        }
    }

    fun clearShare(lineId: Long) {
        viewModelScope.launch { repository.clearShare(lineId) }
    }

    fun saveProduct(id: Long?, name: String, quantity: String, amount: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            // onDone gets null on success or the translated error text, so the caller can tell the
            // outcome.
            onDone(repository.saveProduct(id, name, quantity, amount)?.let { text.translateError(it) })
        }
    }

    fun saveDiscount(
        id: Long?, name: String, amount: String, onWholeBill: Boolean, linkLineId: Long?,
        onDone: (String?) -> Unit,
    ) {
        viewModelScope.launch {
            onDone(repository.saveDiscount(id, name, amount, onWholeBill, linkLineId)?.let { text.translateError(it) })
        }
    }

    fun askDeleteLine(id: Long, name: String) = transientState.update {
        // The line is hidden as soon as the dialog opens, which also removes it from the split
        // totals computed in mapState.
        it.copy(dialog = UiDialog.DeleteLine(id, name), removedLineIds = it.removedLineIds + id)
    }

    /**
     * Hides the line at once and deletes it in the background; if the delete fails,
     * the line is shown again together with a notice.
     */
    fun confirmDeleteLine() {
        val dialog = transientState.value.dialog as? UiDialog.DeleteLine ?: return
        // Adding the id again changes nothing, because it is already in the set from
        // askDeleteLine.
        transientState.update { it.copy(dialog = null, removedLineIds = it.removedLineIds + dialog.id) }
        viewModelScope.launch {
            try {
                repository.deleteLine(dialog.id)
            } catch (_: Exception) {
                // Unhiding the line after a failed delete puts it back into the list and the
                // totals.
                transientState.update { current -> current.copy(
                    removedLineIds = current.removedLineIds - dialog.id) }
                showNotice(text.deleteTitle, text.deleteFailed)
            }
        }
    }

    fun savePrinted(totalRaw: String, tipRaw: String, subtotalRaw: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            var outcome: String? = null
            // SavePrintedAction reports through the callback. outcome stays null on success, which
            // closes the overlay screen; an error key is translated and handed back instead.
            SavePrintedAction(totalRaw, { outcome = it }, this@NotaViewModel, tipRaw, subtotalRaw)()
            val result = outcome
            if (result == null) {
                transientState.update { it.copy(screen = null) }
                onDone(null)
            } else {
                onDone(text.translateError(result))
            }
        }
    }

    fun selectTipPercent(basisPoints: Int) {
        // basisPoints are hundredths of a percent, so 1000 means 10 %; the fixed amount is reset
        // to 0 in percent mode.
        viewModelScope.launch { repository.updateTip("PERCENT", basisPoints, 0L) }
    }

    /** Valid only with a percentage in range, a comma or decimal dot, and up to two decimals. */
    fun selectCustomPercent(raw: String): String? {
        val basisPoints = parsePercent(raw) ?: return text.invalidPercent
        viewModelScope.launch { repository.updateTip("PERCENT", basisPoints, 0L) }
        return null
    }

    fun selectFixedTip(raw: String): String? {
        // Returns error text or null. Zero is accepted as a fixed tip; only an unparseable or
        // negative amount is refused.
        val amount = MoneyFormat.parseLeiToBani(raw)
        if (amount == null || amount < 0L) return text.invalidAmount
        viewModelScope.launch { repository.updateTip("FIXED", 0, amount) }
        return null
    }

    fun togglePersonDetails(personId: Long) = transientState.update {
        val next = it.expanded.toMutableSet()
        // add returns false when the id is already present, so the same call also collapses an
        // expanded row.
        if (!next.add(personId)) next.remove(personId)
        it.copy(expanded = next)
    }

    /**
     * After the repository moves the session step, the overlay screen and dialog are cleared so
     * mapState shows that step.
     */
    private fun launchAdvance(step: String) {
        viewModelScope.launch {
            repository.advance(step)
            transientState.update { it.copy(screen = null, dialog = null) }
        }
    }

    /**
     * Notices use the dialog slot, so a notice replaces any dialog that is open.
     */
    private fun showNotice(title: String, body: String) = transientState.update { it.copy(dialog = UiDialog.Notice(title, body)) }

    internal fun reread(path: String) {
        viewModelScope.launch {
            // Unlike scanStored this does not wait: if another scan holds the gate, the re-read is
            // skipped. It refills the existing session rather than starting a new one.
            if (!scanGate.tryLock()) return@launch
            // Marks a scan as running so that no second scan starts meanwhile.
            scanning = true
            transientState.update { it.copy(screen = null, processing = true) }
            try {
                val parsed = withContext(Dispatchers.IO) { ParsedReceiptLoader(this@NotaViewModel, path)() }
                // With no products the bill still moves on to an empty review, where it can be
                // photographed again or filled in by hand.
                if (parsed.productCount <= 0) {
                    transientState.update { it.copy(banner = text.noItemsRead) }
                }
                // Saved even when nothing was read.
                repository.saveParsed(parsed)
            } catch (_: Exception) {
                transientState.update { it.copy(banner = text.billUnreadable) }
                // On a read failure an empty receipt is saved, so the failure follows the same
                // path as a read with no products.
                repository.saveParsed(ParsedReceipt(emptyList(), null, null, null))
            } finally {
                scanning = false
                transientState.update { it.copy(screen = null, processing = false) }
                // Released only after processing has been cleared, so a waiting scan starts from a
                // settled overlay.
                scanGate.unlock()
            }
        }
    }

    /** Scans a stored photo unless a scan is already running. */
    internal fun scanStored(path: String) {
        // The flag is checked and set before the coroutine starts. A second call in the same turn
        // therefore returns at once, and the init collector does not re-read the photo while this
        // scan runs.
        if (scanning) return
        scanning = true
        viewModelScope.launch {
            // withLock waits while reread holds the gate instead of skipping the new photo.
            scanGate.withLock {
                transientState.update { it.copy(screen = null, processing = true, dialog = null) }
                try {
                    // The photo starts a new bill, kept at PROCESSING until its lines are saved.
                    repository.startFromPhoto(path)
                    val parsed = withContext(Dispatchers.IO) { ParsedReceiptLoader(this@NotaViewModel, path)() }
                    if (parsed.productCount <= 0) {
                        transientState.update { it.copy(banner = text.noItemsRead) }
                    }
                    repository.saveParsed(parsed)
                } catch (_: Exception) {
                    transientState.update { it.copy(banner = text.billUnreadable) }
                    repository.saveParsed(ParsedReceipt(emptyList(), null, null, null))
                } finally {
                    scanning = false
                    transientState.update { it.copy(screen = null, processing = false) }
                }
            }
        }
    }

    private fun mapState(snapshot: SessionSnapshot?, overlay: Transient, lang: AppLanguage): NotaUiState {
        val text = AppText.of(lang)
        // Without a session only the overlay decides the screen: the open screen first, then
        // PROCESSING while busy, else START.
        if (snapshot == null) {
            // A secondary screen persists even before the session is initialized (camera
            // opened from the first-time home screen).
            val screen = overlay.screen
                ?: if (overlay.processing) "PROCESSING" else "START"
            return NotaUiState(
                loaded = true,
                screen = screen,
                pendingPhotoPath = overlay.pendingPhoto,
                cameraDenied = overlay.cameraDenied,
                processing = overlay.processing,
                banner = overlay.banner,
                dialog = overlay.dialog,
                language = lang,
            )
        }
        val session = snapshot.session
        val people = snapshot.people.sortedBy { it.sortOrder }
        // A stored active id that matches no current person falls back to the first person by
        // sortOrder, or to null when there is nobody.
        val activePersonId = session.activePersonId?.takeIf { id -> people.any { it.id == id } } ?: people.firstOrNull()?.id
        val calcPeople = people.map { CalcPerson(it.id, it.name, it.sortOrder) }
        val removedLineIds = overlay.removedLineIds
        val pendingDeleteId = (overlay.dialog as? UiDialog.DeleteLine)?.id
        // Lines hidden by a pending or running delete are left out before the calculation, so
        // totals never count them.
        val domainLines = snapshot.lines.filter { it.id !in removedLineIds }
        val calcLines = domainLines.map(::toCalcLine)
        val calcAssignments = snapshot.assignments.map {
            CalcAssignment(it.lineId, it.personId, it.quantityMilli, it.shared)
        }
        val spec = TipSpec(
            mode = if (session.tipMode == "FIXED") TipMode.FIXED else TipMode.PERCENT,
            percentBasisPoints = session.tipPercentBp,
            fixedBani = session.tipFixedBani,
            printedTipBani = session.printedTipBani,
        )
        // The split is recalculated from scratch on every emission from the snapshot, overlay or
        // language.
        val split = SplitCalculator.calculate(SplitInput(calcLines, calcPeople, calcAssignments, spec))
        val personNames = snapshot.people.associate { it.id to it.name }
        val lines = domainLines.map {
            toUi(it, snapshot.assignments, personNames, activePersonId, domainLines, text, it.id == pendingDeleteId)
        }
        val personRows = people.map { person ->
            val total = split.people.firstOrNull { it.personId == person.id }
            // A person without a row in the split shows a total of 0.
            UiPerson(person.id, person.name, initialOf(person.name), total?.totalBani ?: 0L)
        }
        // Example: 10000 bani of net products, 500 printed tip and 1000 extra tip give 11500 bani
        // shown as the current total.
        val currentTotal = split.productsNetBani + split.printedTipBani + split.extraTipBani
        val compareTotal = BillCheck.compareTotal(split.productsNetBani, session.printedTipBani)
        val difference = BillCheck.difference(session.printedTotalBani, compareTotal)

        return NotaUiState(
            loaded = true,
            screen = if (overlay.processing) "PROCESSING"
            else overlay.screen ?: session.step,
            hasSession = true,
            productCount = lines.count { it.assignable },
            currentTotalBani = currentTotal,
            lines = lines,
            people = personRows,
            activePersonId = activePersonId,
            activePersonName = personNames[activePersonId],
            photoPath = session.photoPath,
            pendingPhotoPath = overlay.pendingPhoto,
            printedSubtotalBani = session.printedSubtotalBani,
            printedTotalBani = session.printedTotalBani,
            printedTipBani = session.printedTipBani,
            productsNetBani = split.productsNetBani,
            compareTotalBani = compareTotal,
            differenceBani = difference,
            differenceText = BillCheck.differenceMessage(difference, text.english),
            acceptedCalculated = session.accepted,
            tipMode = session.tipMode,
            tipPercentBp = session.tipPercentBp,
            tipFixedBani = session.tipFixedBani,
            extraTipBani = split.extraTipBani,
            extraTipLabel = if (split.extraTipIsSupplementary) text.extraTip else text.tipWord,
            split = split,
            assignedBani = split.assignedBani,
            progressText = text.progress(plain(split.assignedBani), plain(split.productsNetBani)),
            shareText = SplitText.shareMessage(split, text.english),
            cameraDenied = overlay.cameraDenied,
            processing = overlay.processing,
            banner = overlay.banner,
            dialog = overlay.dialog,
            hasReviewFlags = lines.any { it.needsReview },
            hasDiscount = domainLines.any { it.kind == "BILL_DISCOUNT" || it.kind == "ITEM_DISCOUNT" },
            expandedPersonIds = overlay.expanded,
            language = lang,
        )
    }

    /**
     * Any kind other than the two discounts, AMBIGUOUS included, is calculated as a product.
     */
    private fun toCalcLine(entity: LineEntity): CalcLine = CalcLine(
        id = entity.id,
        name = entity.name,
        quantityMilli = entity.quantityMilli,
        amountBani = entity.amountBani,
        kind = when (entity.kind) {
            "ITEM_DISCOUNT" -> CalcKind.ITEM_DISCOUNT
            "BILL_DISCOUNT" -> CalcKind.BILL_DISCOUNT
            else -> CalcKind.PRODUCT
        },
        linkId = entity.linkLineId,
    )

    private fun toUi(
        line: LineEntity,
        assignments: List<AssignmentEntity>,
        names: Map<Long, String>,
        activeId: Long?,
        lines: List<LineEntity>,
        copy: AppText,
        struck: Boolean = false,
    ): UiLine {
        val all = assignments.filter { it.lineId == line.id }
        val shared = all.filter { it.shared }
        val pieces = all.filter { !it.shared && it.quantityMilli > 0L }
        // Sharing takes precedence: when any row shares the line, the label lists the sharers and
        // the whole quantity counts as assigned; otherwise it lists each piece holder with a
        // quantity.
        val sharedBy = shared.mapNotNull { assignment ->
            names[assignment.personId]
        }.takeIf { it.isNotEmpty() }?.joinToString(", ")
        val description = sharedBy?.let(copy::sharedBy) ?: pieces.joinToString(" · ") { row ->
            "${names[row.personId] ?: copy.someone} ${MoneyFormat.formatQuantity(row.quantityMilli)}"
        }
        // Example: quantity 3000 with piece rows of 1000 and 500 leaves 1500 remaining. Any
        // sharing row leaves nothing, and over-assignment is clamped to 0 below.
        val assigned = if (shared.isNotEmpty()) line.quantityMilli else pieces.sumOf { it.quantityMilli }
        // Only PRODUCT and AMBIGUOUS lines can be given to people; discount lines cannot.
        val assignable = line.kind == "PRODUCT" || line.kind == "AMBIGUOUS"
        val linkedLine = lines.firstOrNull { it.id == line.linkLineId }
        // integerPieces is true only for assignable whole quantities of at least two pieces: 3000
        // qualifies, 1000 and 2500 do not. The active quantity and assignedPersonId only consider
        // the active person's unshared piece rows.
        return UiLine(
            id = line.id,
            name = line.name,
            quantityMilli = line.quantityMilli,
            amountBani = line.amountBani,
            kind = line.kind,
            needsReview = line.needsReview,
            originalText = line.originalText,
            linkLineId = line.linkLineId,
            linkName = linkedLine?.name,
            remainingMilli = (line.quantityMilli - assigned).coerceAtLeast(0L),
            activeQuantityMilli = activeId?.let { id -> pieces.firstOrNull { it.personId == id }?.quantityMilli } ?: 0L,
            sharedNames = sharedBy,
            holderLabel = description,
            integerPieces = assignable && line.quantityMilli >= 2_000L && line.quantityMilli % 1_000L == 0L,
            assignable = assignable,
            struck = struck,
            assignedPersonId = activeId?.takeIf { id -> pieces.any { it.personId == id } },
        )
    }

    /** Upper-case first letter of the trimmed name in the app language, or "?" for a blank name. */
    private fun initialOf(name: String): String {
        val first = name.trim().firstOrNull() ?: return "?"
        // The locale follows the app language rather than the device setting.
        val tag = if (language.value == AppLanguage.EN) "en" else "ro"
        return first.toString().uppercase(Locale.forLanguageTag(tag))
    }

    /**
     * Strips the currency suffix so the progress text can place two bare amounts.
     */
    private fun plain(bani: Long): String = MoneyFormat.formatLei(bani).removeSuffix(" lei")

    private fun parsePercent(raw: String): Int? {
        // Percent signs are dropped and a dot becomes a comma, so "7.25%" turns into "7,25". Any
        // character other than a digit or comma is then rejected.
        val normalized = raw.trim().replace("%", "").replace(".", ",")
        if (normalized.isEmpty() || normalized.any { !it.isDigit() && it != ',' }) return null
        val parts = normalized.split(",")
        // Example: "12,5" pads the fraction to "50" and gives 12 * 100 + 50 = 1250. "12" gives
        // 1200, while three decimals or two commas give null.
        val basisPoints = when (parts.size) {
            1 -> parts[0].toIntOrNull()?.times(100)
            2 -> {
                if (parts[1].length > 2) null else {
                    val whole = parts[0].toIntOrNull() ?: return null
                    val fraction = parts[1].padEnd(2, '0').toIntOrNull() ?: return null
                    whole * 100 + fraction
                }
            }
            else -> null
        } ?: return null
        // Only 0 to 100 percent is accepted; a sign anywhere was already rejected above.
        return basisPoints.takeIf { it in 0..10_000 }
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            // The application context keeps the view model from holding an activity. One
            // PhotoStore instance is shared by the repository, the scanner and the view model.
            val appContext = context.applicationContext
            return viewModelFactory {
                initializer {
                    val photos = PhotoStore(appContext)
                    NotaViewModel(
                        repository = SessionRepository(NotaDatabase.get(appContext), photos),
                        photos = photos,
                        scanner = OcrScanner(photos),
                        importContext = appContext,
                    )
                }
            }
        }
    }
}
