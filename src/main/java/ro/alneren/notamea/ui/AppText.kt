/*
 * Supplies every piece of interface text in Romanian or English, chosen by one boolean fixed when
 * an AppText is built. Each property picks its language through the private helper s once, at
 * construction, so the object never changes afterwards. To switch language, provide a new
 * instance, usually from the companion's of(), through LocalAppText. The functions near the end
 * build sentences around values the caller has already formatted. translateError turns known
 * Romanian error messages into English, using an exact-match table first and then two sentence
 * patterns.
 */
package ro.alneren.notamea.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import ro.alneren.notamea.domain.MoneyFormat

/**
 * Composition-local carrier for the in-app [AppText] translator. Screens read it via
 * `LocalAppText.current`.
 *
 * Default: Romanian (`english = false`), so any screen rendered before a value is
 * provided still shows Romanian.
 */
val LocalAppText: ProvidableCompositionLocal<AppText> = staticCompositionLocalOf {
    // Because this is a staticCompositionLocalOf, providing a different AppText recomposes the
    // whole subtree under the provider. Reads are not tracked individually, which suits a value
    // that changes only when the language is switched.
    AppText(english = false)
}

/** Textele interfeței. */
class AppText(val english: Boolean) {
    /**
     * Both arguments are evaluated before the choice, and each property calls this once while the
     * object is built. The `english` flag therefore decides every text value for the lifetime of
     * the instance. With english = true, s("Înapoi", "Back") yields "Back"; otherwise it yields
     * "Înapoi".
     */
    private fun s(ro: String, en: String) = if (english) en else ro

    // Navigare și acțiuni comune
    val back = s("Înapoi", "Back")
    val close = s("Închide", "Close")
    val cancel = s("Renunță", "Cancel")
    val save = s("Salvează", "Save")
    val add = s("Adaugă", "Add")
    val remove = s("Elimină", "Remove")
    val delete = s("Șterge", "Delete")
    val understood = s("Am înțeles", "OK")
    val name = s("Nume", "Name")
    val quantity = s("Cantitate", "Quantity")
    val toCheck = s("De verificat", "Check this")
    val someone = s("Cineva", "Someone")
    /**
     * Lower-case in both languages, so the word can sit inside a sentence, for example as the name
     * passed to forPerson, giving "pentru tine" or "for you".
     */
    val you = s("tine", "you")
    /**
     * Also lower-case so it can be embedded mid-sentence rather than shown as a standalone label.
     */
    val activePerson = s("persoana activă", "the selected person")

    // Pornire
    val photograph = s("Fotografiază nota", "Photograph the bill")
    val fromGallery = s("Alege din galerie", "Choose from gallery")
    val enterManually = s("Introdu manual", "Enter manually")
    val aboutApp = s("Despre aplicație", "About the app")
    val cameraDenied = s(
        "Permisiunea pentru cameră a fost refuzată. Galeria și introducerea manuală rămân disponibile.",
        "Camera permission was denied. Gallery and manual entry are still available.",
    )
    val billInProgress = s("Ai o notă în desfășurare", "You have a bill in progress")
    val continueBill = s("Continuă nota", "Continue the bill")
    val deleteBill = s("Șterge nota", "Delete the bill")

    // Despre
    val logoDescription = s("NotaMea. Împarte nota de plată cu prietenii.", "NotaMea. Split the bill with friends.")
    val about = s("Despre", "About")
    val aboutNota = s(
        "Împarte nota de plată între prieteni, direct pe telefon, fără cont.",
        "Split the bill with friends, on one phone, without an account.",
    )
    /**
     * Not routed through s, so the text is the same in both languages.
     */
    val alnerenTitle = "Brightfield Works"
    val alnerenBody = s(
        "Din 2014, dezvoltăm soluții software care simplifică activitatea oamenilor și a companiilor. Creăm aplicații mobile, platforme web și sisteme de gestiune, punând accent pe inovație, eficiență și ușurință în utilizare.",
        "Since 2014 we have built software that simplifies work for people and companies. We create mobile apps, web platforms and business systems, with a focus on innovation, efficiency and ease of use.",
    )
    val alnerenNota = s(
        "NotaMea este una dintre aplicațiile dezvoltate de Brightfield Works, creată pentru a transforma împărțirea notei de plată într-o experiență rapidă și simplă.",
        "NotaMea is one of the apps built by Brightfield Works, made to turn splitting a bill into a quick and simple experience.",
    )
    val mobileApps = s("Aplicații mobile", "Mobile apps")
    val softwareSolutions = s("Soluții software", "Software solutions")
    val innovation = s("Inovație și eficiență", "Innovation and efficiency")
    val discoverAlneren = s("Descoperă Brightfield Works", "Discover Brightfield Works")
    val discoverSoftok = s("Descoperă Quillmark", "Discover Quillmark")
    val softok = s("Soluții software care simplifică afacerea ta.", "Software that simplifies your business.")
    val language = s("Limbă", "Language")
    val splashBy = s("O aplicație Brightfield", "A Brightfield app")
    val splashContinue = s("Atinge pentru a continua", "Tap to continue")
    val cannotOpen = s("Nu am putut deschide", "Could not open")

    // Verificarea bonului
    val reviewTitle = s("Verifică bonul", "Check the bill")
    val reviewSubtitle = s(
        "Verifică produsele și prețurile înainte de împărțire.",
        "Check the items and prices before splitting.",
    )
    val receiptPhoto = s("Fotografia bonului, poate fi mărită", "Receipt photo, can be enlarged")
    val zoomHint = s(
        "Atinge pictograma sau ciupeste imaginea ca să o mărești.",
        "Tap the icon or pinch the photo to zoom.",
    )
    /**
     * Paired with readFromBill below. One labels the sum the app computes and the other labels the
     * amount printed on the receipt, so the two can be shown side by side when they disagree.
     */
    val calculatedTotal = s("Total calculat", "Calculated total")
    val readFromBill = s("Citit de pe bon", "Read from the bill")
    val acceptedCalculated = s("Ai acceptat totalul calculat.", "You accepted the calculated total.")
    val correctPrinted = s("Corectează totalurile citite", "Correct the printed totals")
    val noProducts = s(
        "Nu am găsit produse. Fotografiază din nou, alege altă imagine sau adaugă rândurile manual.",
        "No items were found. Take another photo, choose another image, or add the rows manually.",
    )
    val photographAgain = s("Fotografiază din nou", "Take another photo")
    val addProduct = s("Adaugă produs", "Add item")
    val addDiscount = s("Adaugă reducere", "Add discount")
    val continueNext = s("Continuă", "Continue")

    // Produse și reduceri
    val originalText = s("Text original", "Original text")
    val edit = s("Editează", "Edit")
    val onWholeBill = s("Pe toată nota", "On the whole bill")
    val addProductTitle = s("Adaugă produs", "Add item")
    val editProductTitle = s("Editează produsul", "Edit item")
    val itemName = s("Denumire", "Name")
    val unitPrice = s("Preț unitar, lei", "Unit price, lei")
    val lineTotal = s("Total rând, lei", "Line total, lei")
    val addDiscountTitle = s("Adaugă reducere", "Add discount")
    val editDiscountTitle = s("Editează reducerea", "Edit discount")
    val discountAmount = s("Sumă, lei", "Amount, lei")
    val onOneItem = s("Pe un produs", "On one item")
    val discountName = s("Reducere", "Discount")

    // Totaluri tipărite
    val printedTotals = s("Totaluri citite", "Printed totals")
    val printedTotal = s("Total de pe bon", "Total on the bill")
    val printedTip = s("Bacșiș tipărit", "Printed tip")
    val subtotal = s("Subtotal", "Subtotal")
    /**
     * In both languages the hint tells the user that an empty total means the bill printed none.
     * It also says that printed values are never rewritten automatically.
     */
    val printedHint = s(
        "Lasă gol totalul dacă nu apare pe bon. Valorile nu se modifică singure.",
        "Leave the total empty if it is not on the bill. Values are not changed automatically.",
    )

    // Atribuirea produselor
    val assignTitle = s("Cine a consumat?", "Who had what?")
    val assignSubtitle = s(
        "Selectează produsele pentru fiecare persoană.",
        "Select the items for each person.",
    )
    val addPerson = s("Adaugă", "Add")
    val addPersonTitle = s("Adaugă persoană", "Add a person")
    val renamePerson = s("Redenumește", "Rename")
    val nextPerson = s("Următoarea persoană", "Next person")
    val continueTip = s("Continuă la bacșiș", "Continue to tip")
    val discountsIncluded = s("Reducerile sunt incluse în total.", "Discounts are included in the total.")
    val shareItem = s("Împarte produsul", "Split the item")
    val clearShare = s("Anulează împărțirea", "Cancel the split")
    val shareEqual = s("Împarte egal", "Split equally")
    val pickTwo = s("Alege cel puțin două persoane.", "Choose at least two people.")
    val deleteNeedsConfirm = s(
        "Eliminarea cere confirmare dacă persoana are produse.",
        "Removing someone asks for confirmation if they have items.",
    )
    val fullyAssigned = s("Atribuit integral", "Fully assigned")
    /**
     * Singular form of remainingPieces. The English text includes the digit 1, while the Romanian
     * text leaves the count implicit.
     */
    val oneLeft = s("Mai este disponibil", "1 still available")

    // Bacșiș
    val tipTitle = s("Adaugă bacșiș", "Add a tip")
    val tipSubtitle = s("Cât vrei să lași pentru servire?", "How much do you want to leave for service?")
    val productsTotal = s("Total produse", "Items total")
    val printedTipTitle = s("Bacșiș tipărit pe bon", "Tip printed on the bill")
    /**
     * Explains that a tip already printed on the bill is distributed once and that any amount
     * entered on the tip screen is added on top of it.
     */
    val printedTipBody = s(
        "Este distribuit o singură dată, proporțional. O sumă adăugată aici devine bacșiș suplimentar.",
        "It is shared once, in proportion to what each person had. An amount added here becomes an extra tip.",
    )
    val otherAmount = s("Altă sumă", "Other amount")
    val percentExample = s("Procent, de exemplu 7,5", "Percent, for example 7.5")
    val applyPercent = s("Aplică procentul", "Apply percent")
    val fixedAmount = s("Sumă fixă, lei", "Fixed amount, lei")
    val applyAmount = s("Aplică suma", "Apply amount")
    val tipProportional = s(
        "Bacșișul se împarte proporțional cu consumul fiecărei persoane.",
        "The tip is split in proportion to what each person had.",
    )
    val tipWord = s("Bacșiș", "Tip")
    val extraTip = s("Bacșiș suplimentar", "Extra tip")
    val amountDue = s("Total de plată", "Amount due")
    val seeResult = s("Vezi rezultatul", "See the result")

    // Rezultatul
    val resultTitle = s("Nota a fost împărțită!", "The bill is split!")
    val resultSubtitle = s("Fiecare știe exact cât are de plătit.", "Everyone knows exactly what to pay.")
    val grandTotal = s("Total general", "Grand total")
    val people = s("Persoane", "People")
    val products = s("Produse", "Items")
    val shareResult = s("Partajează rezultatul", "Share the result")
    val shareChooser = s("Distribuie rezumatul", "Share the summary")
    val backToSplit = s("Înapoi la împărțire", "Back to the split")
    val newBill = s("Notă nouă", "New bill")
    val done = s("Gata", "Done")
    val hideItems = s("Ascunde produsele", "Hide items")
    val showItems = s("Vezi produsele", "See items")
    val total = s("Total", "Total")

    // Camera
    val cameraMissing = s(
        "Camera nu este disponibilă pe acest dispozitiv.",
        "The camera is not available on this device.",
    )
    val cameraFailed = s(
        "Camera nu a putut fi pornită. Poți alege o fotografie sau introduce nota manual.",
        "The camera could not start. You can choose a photo or enter the bill manually.",
    )
    val torchOn = s("Lanternă aprinsă", "Torch on")
    val torch = s("Lanternă", "Torch")
    val frameReceipt = s("Încadrează bonul aici", "Frame the receipt here")
    val photoNotSaved = s("Fotografia nu a putut fi salvată.", "The photo could not be saved.")
    val shoot = s("Fotografiază", "Take photo")
    val checkPhoto = s("Verifică fotografia", "Check the photo")
    val photoBeforeRead = s("Fotografia bonului, înainte de citire", "Receipt photo, before reading")
    val usePhoto = s("Folosește fotografia", "Use the photo")
    val retake = s("Refă poza", "Retake")

    // Note
    val reading = s("Citesc nota pe telefon…", "Reading the bill on the phone…")
    val staysOnDevice = s("Fotografia rămâne pe dispozitiv.", "The photo stays on the device.")
    val replaceTitle = s("Înlocuiești nota neterminată?", "Replace the unfinished bill?")
    /**
     * Says that nothing is deleted at the moment of confirming the replacement. The data is
     * removed only once a new bill is started.
     */
    val replaceBody = s(
        "Produsele, persoanele și fotografia vor fi șterse doar după ce începi o notă nouă.",
        "Items, people and the photo are deleted only after you start a new bill.",
    )
    val replace = s("Înlocuiește", "Replace")
    val deleteBillTitle = s("Ștergi nota?", "Delete the bill?")
    val deleteBillBody = s(
        "Fotografia și toate datele notei vor fi șterse de pe telefon.",
        "The photo and all bill data will be deleted from the phone.",
    )
    val deleteLineTitle = s("Ștergi rândul?", "Delete the row?")
    val reviewFlagsTitle = s("Rânduri de verificat", "Rows to check")
    val reviewFlagsBody = s(
        "Unele rânduri sunt marcate „De verificat”. Le poți corecta acum sau continua.",
        "Some rows are marked “Check this”. You can correct them now or continue.",
    )
    val continueAnyway = s("Continuă", "Continue")
    val checkThem = s("Le verific", "I'll check them")
    val totalsDiffer = s("Totalurile diferă", "The totals differ")
    val acceptCalculated = s("Acceptă totalul calculat", "Accept the calculated total")
    val correctRows = s("Corectează rândurile", "Correct the rows")
    val noteDeleted = s("Nota a fost ștearsă.", "The bill was deleted.")

    // Mesaje și validări
    val emptyBillTitle = s("Nota este goală", "The bill is empty")
    val emptyBillBody = s(
        "Adaugă cel puțin un produs înainte să continui.",
        "Add at least one item before you continue.",
    )
    val addPeopleTitle = s("Adaugă persoane", "Add people")
    val addPeopleBody = s(
        "Adaugă cel puțin o persoană înainte de bacșiș.",
        "Add at least one person before the tip.",
    )
    val itemsLeftTitle = s("Mai sunt produse", "Items are still left")
    val personTitle = s("Persoană", "Person")
    val peopleTitle = s("Persoane", "People")
    val addNameFirst = s("Adaugă mai întâi un nume.", "Add a name first.")
    val activePersonTitle = s("Persoană activă", "Selected person")
    val choosePerson = s(
        "Adaugă și alege persoana care consumă.",
        "Add and choose the person who had the items.",
    )
    val assignTitleNotice = s("Atribuire", "Assignment")
    val shareTitleNotice = s("Împărțire", "Split")
    val deleteTitle = s("Ștergere", "Delete")
    val deleteFailed = s("Produsul nu a putut fi șters.", "The item could not be deleted.")
    val cameraUnavailable = s(
        "Camera nu este disponibilă. Poți alege o fotografie sau introduce nota manual.",
        "The camera is not available. You can choose a photo or enter the bill manually.",
    )
    val imageUnreadable = s(
        "Imaginea nu a putut fi citită. Fotografiază din nou sau introdu nota manual.",
        "The image could not be read. Take another photo or enter the bill manually.",
    )
    val imageUnreadableGallery = s(
        "Imaginea nu a putut fi citită. Încearcă altă fotografie sau introdu nota manual.",
        "The image could not be read. Try another photo or enter the bill manually.",
    )
    val importCancelled = s("Importul a fost anulat.", "Import was cancelled.")
    val noItemsRead = s(
        "Nu am putut citi produse de pe bon. Fotografiază din nou sau completează manual.",
        "No items could be read from the bill. Take another photo or fill them in manually.",
    )
    val billUnreadable = s(
        "Nu am putut citi bonul. Poți introduce produsele manual.",
        "The bill could not be read. You can enter the items manually.",
    )
    val invalidPercent = s("Introdu un procent între 0 și 100.", "Enter a percent between 0 and 100.")
    val invalidAmount = s("Introdu o sumă validă.", "Enter a valid amount.")
    val invalidPrintedTotal = s("Totalul citit nu este valid.", "The printed total is not valid.")
    val invalidPrintedTip = s("Bacșișul tipărit nu este valid.", "The printed tip is not valid.")
    val invalidSubtotal = s("Subtotalul nu este valid.", "The subtotal is not valid.")

    /**
     * Only a count of exactly 1 takes the singular. Every other value, including 0 and negatives,
     * takes the plural: 1 gives "1 product", 0 gives "0 products" and 3 gives "3 produse" in
     * Romanian.
     */
    fun productCount(count: Int): String = if (english) {
        if (count == 1) "1 product" else "$count products"
    } else {
        if (count == 1) "1 produs" else "$count produse"
    }

    /**
     * The numeric text comes entirely from MoneyFormat.formatQuantity. This function only adds the
     * localized "Cantitate: " or "Quantity: " prefix around it.
     */
    fun quantityOf(milli: Long): String {
        val value = MoneyFormat.formatQuantity(milli)
        return s("Cantitate: $value", "Quantity: $value")
    }

    /**
     * A null name is replaced by a placeholder in the chosen language, so a discount not yet tied
     * to an item reads "On item: to choose" instead of showing "null".
     */
    fun onItem(name: String?): String = s("Pe produs: ${name ?: "de ales"}", "On item: ${name ?: "to choose"}")

    /**
     * The two languages share the same template, and the branch only decides whether a person
     * appears. With amount "12,50", a null person gives "Total: 12,50", while a person "X" gives
     * "Total X: 12,50".
     */
    fun personTotal(person: String?, amount: String): String = if (person == null) {
        s("Total: $amount", "Total: $amount")
    } else {
        s("Total $person: $amount", "Total $person: $amount")
    }

    /**
     * The amount arrives already formatted, and this function only wraps it in the sentence.
     */
    fun remainingMoney(amount: String): String = s("Rămas neatribuit: $amount", "Still unassigned: $amount")

    /**
     * No special case for 1 here. A count of 1 produces "1 still available" in English, and the
     * Romanian text stays in the plural form.
     */
    fun remainingPieces(count: Int): String = s("Mai sunt $count disponibile", "$count still available")

    fun chosenBy(name: String): String = s("Ales de $name", "Chosen by $name")

    fun forPerson(name: String): String = s("pentru $name", "for $name")

    /**
     * The amount is inserted unchanged, including any currency text the caller put in it, and a
     * full stop is appended.
     */
    fun eachShare(amount: String): String = s("Câte $amount.", "$amount each.")

    /**
     * `amounts` is a single pre-joined string, for example "5,00, 5,00, 4,99". This function adds
     * only the "Shares:" label and the final full stop.
     */
    fun shares(amounts: String): String = s("Cotele: $amounts.", "Shares: $amounts.")

    fun removePerson(name: String): String = s("Elimini pe $name?", "Remove $name?")

    fun sharesReturn(): String = s(
        "Cotele sale revin la produsele disponibile.",
        "Their shares return to the available items.",
    )

    fun sharedBy(names: String): String = s("Împărțit de $names", "Shared by $names")

    /**
     * The note tells the user that when an equal split leaves a remainder of one ban, the
     * remainder goes to the first people in the list. The name is the item being split.
     */
    fun splitNote(name: String): String = s(
        "$name se împarte egal. Diferența de un ban merge la primele persoane.",
        "$name is split equally. A leftover ban goes to the first people.",
    )

    /**
     * The word "lei" is added here, so both arguments must be bare formatted numbers.
     * progress("30,00", "45,50") gives "Assigned 30,00 of 45,50 lei" in English.
     */
    fun progress(assigned: String, total: String): String = s(
        "Atribuit $assigned din $total lei",
        "Assigned $assigned of $total lei",
    )

    fun sharedPortion(name: String, people: Int): String = s(
        "$name · cotă comună, $people persoane",
        "$name · shared, $people people",
    )

    fun readTotal(amount: String): String = s("Citit de pe bon: $amount", "Read from the bill: $amount")

    /**
     * `difference` is inserted as the opening clause and followed directly by a full stop, so the
     * caller supplies a complete statement of the gap. The text ends by stating that no row is
     * created to absorb the difference.
     */
    fun differenceDialog(difference: String, total: String): String = s(
        "$difference. Poți corecta rândurile sau accepta totalul calculat de $total. Nu se adaugă niciun produs pentru diferență.",
        "$difference. You can correct the rows or accept the calculated total of $total. No item is added for the difference.",
    )

    fun cannotOpenSite(site: String): String = s("Nu am putut deschide $site.", "Could not open $site.")

    /**
     * Messages are produced in Romanian, so in Romanian mode they are returned untouched. In
     * English mode the exact table is tried first, then the two sentence patterns in order, and
     * anything unmatched is shown in Romanian.
     */
    fun translateError(raw: String): String {
        if (!english) return raw
        // Lookup requires the whole message to match a key character for character, including
        // diacritics and the final full stop.
        exactErrors[raw]?.let { return it }
        // Anchored at both ends, so the whole message must match. The captured name is copied into
        // the English text without translation: "Este deja ales de Persoana 2." becomes "Already
        // chosen by Persoana 2.".
        Regex("^Este deja ales de (.+)\\.$").find(raw)?.let { return "Already chosen by ${it.groupValues[1]}." }
        // Three captures: the new quantity, the count already assigned and the list of people to
        // reassign. Only " bucăți" inside that list is rewritten to " pcs". For example,
        // "Cantitatea nouă este 2, dar sunt deja atribuite 3 bucăți. Reatribuie: A 3 bucăți."
        // becomes "The new quantity is 2, but 3 pieces are already assigned. Reassign: A 3 pcs.".
        Regex("^Cantitatea nouă este (.+), dar sunt deja atribuite (.+) bucăți\\. Reatribuie: (.+)\\.$")
            .find(raw)?.let { match ->
                val who = match.groupValues[3].replace(" bucăți", " pcs")
                return "The new quantity is ${match.groupValues[1]}, but ${match.groupValues[2]} pieces are already assigned. Reassign: $who."
            }
        // An unrecognised message falls through here in its original Romanian, even in English
        // mode.
        return raw
    }

    /**
     * Keyed by the exact Romanian message text. If the wording of a message changes where it is
     * produced, the lookup misses and the user sees Romanian. Property initializers run in
     * declaration order during construction, so this map is ready before any caller can reach
     * translateError. Several keys may share one English value.
     */
    private val exactErrors = mapOf(
        "Introdu un nume de cel mult 40 de caractere." to "Enter a name of at most 40 characters.",
        "Numele nu este valid." to "The name is not valid.",
        "Poți adăuga cel mult 20 de persoane." to "You can add at most 20 people.",
        "Numele există deja." to "That name already exists.",
        "Persoana nu mai există." to "That person no longer exists.",
        "Denumirea trebuie să aibă între 1 și 120 de caractere." to "The name must be between 1 and 120 characters.",
        "Denumirea nu este validă." to "The name is not valid.",
        "Cantitatea nu este validă." to "The quantity is not valid.",
        "Totalul rândului nu este valid." to "The line total is not valid.",
        "Totalul rândului trebuie să fie mai mare decât zero." to "The line total must be greater than zero.",
        "Poți adăuga cel mult 200 de produse." to "You can add at most 200 items.",
        "Produsul nu mai există." to "That item no longer exists.",
        "Denumirea este prea lungă." to "The name is too long.",
        "Suma reducerii nu este validă." to "The discount amount is not valid.",
        "Suma reducerii trebuie să fie mai mare decât zero." to "The discount amount must be greater than zero.",
        "Alege produsul căruia îi aparține reducerea." to "Choose the item the discount belongs to.",
        "Acest rând nu se atribuie." to "This row cannot be assigned.",
        "Produsul este împărțit. Anulează împărțirea ca să îl alegi." to "The item is shared. Cancel the split to choose it.",
        "Produsul este împărțit. Anulează împărțirea ca să alegi bucăți." to "The item is shared. Cancel the split to choose pieces.",
        "Nu mai sunt bucăți disponibile." to "No pieces are left.",
        "Acest rând nu se poate împărți." to "This row cannot be split.",
        "Alege cel puțin două persoane." to "Choose at least two people.",
    )

    companion object {
        // Only EN produces an English instance, and every other language value yields Romanian
        // text.
        fun of(language: AppLanguage): AppText = AppText(language == AppLanguage.EN)
    }
}
