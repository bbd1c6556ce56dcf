package ro.alneren.notamea.ui

import kotlinx.coroutines.flow.FlowCollector
import ro.alneren.notamea.data.SessionSnapshot

// Urmareste sesiunea curenta si porneste o singura data citirea unei poze care nu are inca linii.
internal class SnapshotCollector(private val model: NotaViewModel) : FlowCollector<SessionSnapshot?> {
    override suspend fun emit(snapshot: SessionSnapshot?) {
        // poza salvata fara linii: o citim din nou automat, o singura data pentru aceeasi poza
        val session = snapshot?.session ?: return
        val path = session.photoPath ?: return
        // A reread needs a stored printed total; without one, an empty REVIEW session is left
        // alone.
        val reread = session.step == "REVIEW" &&
                snapshot.lines.isEmpty() && session.printedTotalBani != null &&
                model.retriedPhoto != path
        val scanStored = session.step == "PROCESSING" && snapshot.lines.isEmpty() &&
                model.retriedPhoto != path
        if (!reread && !scanStored) return
        // If another emission holds scanGate, this snapshot is skipped, not queued; a later
        // emission for the same photo can still start the scan.
        if (!model.scanGate.tryLock()) return
        // Marked inside the gate and before scanning starts, so later snapshots of this path stop
        // at the checks above.
        model.retriedPhoto = path
        model.scanGate.unlock()
        if (reread) model.reread(path) else model.scanStored(path)
    }
}
