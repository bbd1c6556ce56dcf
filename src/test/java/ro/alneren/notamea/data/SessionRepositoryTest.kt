/*
 * Exercises SessionRepository against the app's database in Robolectric, calling its suspend
 * methods inside runBlocking. Each change returns null when it is accepted, or a Romanian message
 * when it is refused. The tests read results back through snapshot, which takes the current
 * session with its lines, people and assignments. The database is one instance for the whole
 * process, so tearDown drops it and each test starts without a session.
 */
package ro.alneren.notamea.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.alneren.notamea.domain.ParsedReceipt
import ro.alneren.notamea.resetDatabase

@RunWith(RobolectricTestRunner::class)
class SessionRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built once per test instance; because resetDatabase runs after each test, the next get opens
     * a new database.
     */
    private val repo = SessionRepository(NotaDatabase.get(context), PhotoStore(context))

    @After fun tearDown() = resetDatabase()

    /**
     * Fails the test if no session has been started.
     */
    private suspend fun snapshot() = repo.current()!!
    /**
     * single fails when no line, or more than one line, has the name.
     */
    private suspend fun lineId(name: String) = snapshot().lines.single { it.name == name }.id
    private suspend fun personId(name: String) = snapshot().people.single { it.name == name }.id

    /**
     * Bere is 3 pieces for 27 lei, 9 lei each, and Pizza is 1 piece for 40 lei. People are added
     * before the lines, so the first one is active.
     */
    private suspend fun billWith(vararg people: String) {
        repo.startManual()
        people.forEach { assertNull(repo.addPerson(it)) }
        assertNull(repo.saveProduct(null, "Bere", "3", "27"))
        assertNull(repo.saveProduct(null, "Pizza", "1", "40"))
    }

    /** Guards typing products and discounts: bad input is refused with a message and nothing is stored. */
    @Test fun productAndDiscountValidation() = runBlocking {
        repo.startManual()
        // A name of spaces only counts as empty.
        assertEquals("Denumirea trebuie să aibă între 1 și 120 de caractere.", repo.saveProduct(null, "   ", "1", "10"))
        assertEquals("Cantitatea nu este validă.", repo.saveProduct(null, "Pizza", "0", "10"))
        assertEquals("Totalul rândului trebuie să fie mai mare decât zero.", repo.saveProduct(null, "Pizza", "1", "0"))
        assertEquals("Alege produsul căruia îi aparține reducerea.", repo.saveDiscount(null, "", "5", false, null))
        // None of the refused saves left a line behind.
        assertTrue(snapshot().lines.isEmpty())

        // The name is trimmed and its inner runs of spaces collapsed; "1,5" is read as 1500 milli
        // and "64,50" as 6450 bani.
        assertNull(repo.saveProduct(null, "  Pizza   Diavola ", "1,5", "64,50"))
        val pizza = lineId("Pizza Diavola")
        // A blank discount name falls back to "Reducere", and the typed 5 is stored as −500 bani
        // linked to Pizza.
        assertNull(repo.saveDiscount(null, " ", "5", false, pizza))
        // The destructuring expects the product first and the discount second.
        val (product, discount) = snapshot().lines
        assertEquals(listOf(1500L, 6450L), listOf(product.quantityMilli, product.amountBani))
        assertEquals(LineEntity(discount.id, 1, 1, "Reducere", 1000, -500, "ITEM_DISCOUNT", false, "Reducere", pizza), discount)
    }

    /** Guards the table: at most 20 people, names unique whatever their case, the first one active. */
    @Test fun peopleLimitAndDuplicateNames() = runBlocking {
        repo.startManual()
        assertNull(repo.addPerson("  Ana   Maria "))
        // The same name in another case is refused, also after its spaces are collapsed.
        assertEquals("Numele există deja.", repo.addPerson("ana maria"))
        (2..20).forEach { assertNull(repo.addPerson("Prieten $it")) }
        // Ana Maria plus 19 friends make 20 people, so the 21st is refused.
        assertEquals("Poți adăuga cel mult 20 de persoane.", repo.addPerson("Ultimul"))
        assertEquals(20, snapshot().people.size)
        // The first person added stays active.
        assertEquals(personId("Ana Maria"), snapshot().session.activePersonId)
    }

    /** Guards assigning: no more pieces than the line has, sharing needs two people, held pieces block a smaller quantity. */
    @Test fun assignmentLimits() = runBlocking {
        billWith("Ana", "Bogdan")
        val (bere, pizza) = lineId("Bere") to lineId("Pizza")
        val (ana, bogdan) = personId("Ana") to personId("Bogdan")
        assertNull(repo.changePieces(bere, ana, 2000))
        // Ana holds 2 of Bere's 3 pieces, so Bogdan's request for 2 is refused while his request
        // for 1 fits.
        assertEquals("Nu mai sunt bucăți disponibile.", repo.changePieces(bere, bogdan, 2000))
        assertNull(repo.changePieces(bere, bogdan, 1000))
        // Lowering Bere to 2 pieces is refused while 3 are held, and the message names who holds
        // them.
        assertEquals(
            "Cantitatea nouă este 2, dar sunt deja atribuite 3 bucăți. Reatribuie: Ana: 2 bucăți, Bogdan: 1 bucăți.",
            repo.saveProduct(bere, "Bere", "2", "18"),
        )
        // The refused save keeps the old quantity of 3 pieces.
        assertEquals(3000L, snapshot().lines.single { it.id == bere }.quantityMilli)

        // The same person twice counts as one, so the share is refused.
        assertEquals("Alege cel puțin două persoane.", repo.shareLine(pizza, listOf(ana, ana)))
        assertNull(repo.shareLine(pizza, listOf(ana, bogdan)))
        assertEquals(listOf(true, true), snapshot().assignments.filter { it.lineId == pizza }.map { it.shared })
    }

    /** Guards removing a person: their pieces and shares go back to the lines, and the next person becomes active. */
    @Test fun removingPersonReturnsTheirPieces() = runBlocking {
        billWith("Ana", "Bogdan", "Cris")
        val (bere, pizza) = lineId("Bere") to lineId("Pizza")
        val (ana, bogdan, cris) = Triple(personId("Ana"), personId("Bogdan"), personId("Cris"))
        assertNull(repo.changePieces(bere, ana, 3000))
        assertNull(repo.shareLine(pizza, listOf(ana, bogdan, cris)))

        repo.deletePerson(ana)

        assertTrue(snapshot().assignments.none { it.personId == ana })
        // Bogdan, the next person after Ana, becomes active.
        assertEquals(bogdan, snapshot().session.activePersonId)
        // Cris can take all 3 Bere pieces only because Ana's pieces went back to the line.
        assertNull(repo.changePieces(bere, cris, 3000))
    }

    /** Guards starting a new bill: nothing of the old one (lines, people, assignments, totals, photo) is left. */
    @Test fun newBillReplacesOldOne() = runBlocking {
        val photo = File(context.filesDir, "old.jpg").apply { writeText("jpg") }
        // A bill from a photo with printed totals, a person, an assignment, a fixed tip and the
        // Result step gives startManual everything to clear.
        repo.startFromPhoto(photo.path)
        repo.saveParsed(ParsedReceipt(emptyList(), 4000, 4500, 500))
        assertNull(repo.addPerson("Ana"))
        assertNull(repo.saveProduct(null, "Pizza", "1", "40"))
        assertNull(repo.toggleWholeLine(lineId("Pizza"), personId("Ana")))
        repo.updateTip("FIXED", 0, 700)
        repo.acceptCalculated(true)
        repo.advance("RESULT")

        repo.startManual()

        val fresh = snapshot()
        // updatedAtMillis is copied from the fresh row so that the timestamp does not break the
        // comparison.
        assertEquals(SessionEntity(1, "REVIEW", "REVIEW", null, updatedAtMillis = fresh.session.updatedAtMillis), fresh.session)
        assertTrue(fresh.lines.isEmpty() && fresh.people.isEmpty() && fresh.assignments.isEmpty())
        // Starting over also deletes the old photo file.
        assertFalse(photo.exists())

        billWith("Bob")
        assertNull(repo.toggleWholeLine(lineId("Pizza"), personId("Bob")))
        // replaceSessionBody also clears the lines, people and assignments of the current bill.
        replaceSessionBody(NotaDatabase.get(context).dao(), "PROCESSING", null, 0L)
        snapshot().run { assertTrue(lines.isEmpty() && people.isEmpty() && assignments.isEmpty()) }
    }

    /** Guards going home mid-bill and continuing: the start screen, then the step the bill was on. */
    @Test fun goHomeThenContinue() = runBlocking {
        repo.startManual()
        repo.advance("TIP")
        repo.goHome()
        // goHome moves the step to START, and restoreCheckpoint returns it to TIP.
        assertEquals("START", snapshot().session.step)
        repo.restoreCheckpoint()
        assertEquals("TIP", snapshot().session.step)
    }
}
