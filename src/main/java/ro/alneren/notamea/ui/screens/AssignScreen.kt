/*
 * Renders the screen where a bill's assignable lines are handed out to people. It has a horizontal
 * strip of person chips, a scrolling list of line cards, and a footer with the active person's
 * total and the money still unassigned. All bill data is read from NotaUiState, and every change
 * goes back through NotaViewModel callbacks. The screen itself only remembers which overlay is
 * open: the add-person dialog, the rename dialog (which can also start a delete), or the share
 * sheet. The share sheet previews an equal split with LargestRemainder before passing the chosen
 * person ids to the view model.
 */
package ro.alneren.notamea.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.alneren.notamea.domain.LargestRemainder
import ro.alneren.notamea.domain.MoneyFormat
import ro.alneren.notamea.ui.NotaUiState
import ro.alneren.notamea.ui.NotaViewModel
import ro.alneren.notamea.ui.UiLine
import ro.alneren.notamea.ui.UiPerson
import ro.alneren.notamea.ui.LocalAppText
import ro.alneren.notamea.ui.components.PriceText
import ro.alneren.notamea.ui.components.PrimaryButton
import ro.alneren.notamea.ui.components.SecondaryButton
import ro.alneren.notamea.ui.theme.border
import ro.alneren.notamea.ui.theme.danger
import ro.alneren.notamea.ui.theme.greenDark
import ro.alneren.notamea.ui.theme.greenSoft
import ro.alneren.notamea.ui.theme.ink
import ro.alneren.notamea.ui.theme.inkMuted
import ro.alneren.notamea.ui.theme.lime
import ro.alneren.notamea.ui.theme.white

/**
 * Lays out header, chips, line list and footer, then composes at most one overlay of each kind
 * from the local flags below. Money values are Long bani formatted through MoneyFormat.formatLei.
 * Quantities use thousandths, so 1000 is one whole piece.
 */
@Composable
fun AssignScreen(state: NotaUiState, viewModel: NotaViewModel) {
    val copy = LocalAppText.current
    // Each of these three flags opens its overlay while true or non-null. The overlay's dismiss or
    // confirm callback resets it, so the overlay disappears on the next recomposition.
    var addingPerson by remember { mutableStateOf(false) }
    var renamingPerson by remember { mutableStateOf<UiPerson?>(null) }
    var sharingLine by remember { mutableStateOf<UiLine?>(null) }
    // This is null when activePersonId matches no person, for example before anyone is added; the
    // footer then shows a zero total.
    val selected = state.people.firstOrNull { it.id == state.activePersonId }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = viewModel::back, Modifier.size(48.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = copy.back, tint = greenDark)
            }
            Column {
                Text(copy.assignTitle, color = ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(copy.assignSubtitle, color = inkMuted, fontSize = 14.sp)
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip selects its person on tap. A long press stores the person in
            // renamingPerson, which opens the rename dialog further down.
            state.people.forEach { person ->
                PersonChip(
                    person = person,
                    selected = person.id == state.activePersonId,
                    onClick = { viewModel.setActivePerson(person.id) },
                    onLongClick = { renamingPerson = person },
                )
            }
            // This trailing tile is part of the same scrolling row, so it stays after the last
            // person however many chips there are.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .clickable { addingPerson = true }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(52.dp)
                        .border(1.dp, border, CircleShape)
                        .background(white, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Add, contentDescription = copy.addPersonTitle, tint = greenDark)
                }
                Text(copy.addPerson, color = inkMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Lines whose assignable flag is false never appear here. Keying items by line id
            // keeps each card's animated colour tied to its line when the list changes.
            val assignableLines = state.lines.filter { it.assignable }
            items(assignableLines, key = { it.id }) { line ->
                val assignee = state.people.firstOrNull { it.id == line.assignedPersonId }?.name
                AssignCard(
                    line = line,
                    personName = assignee,
                    onToggle = { viewModel.toggleLine(line.id) },
                    onQuantityChange = { delta -> viewModel.changePieces(line.id, delta) },
                    onShare = { sharingLine = line },
                    onClearShare = { viewModel.clearShare(line.id) },
                )
            }
        }

        // The result is clamped at zero so over-assignment never shows a negative figure. With
        // 5000 bani of net products and 5200 assigned, the footer shows 0 rather than −200.
        val remainingBani = (state.productsNetBani - state.assignedBani).coerceAtLeast(0L)
        Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // When no person is active, personTotal receives a null name and a formatted zero
            // instead.
            val totalText = selected?.let { copy.personTotal(it.name, MoneyFormat.formatLei(it.totalBani)) }
                ?: copy.personTotal(null, MoneyFormat.formatLei(0))
            Text(totalText, color = greenDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(state.progressText, color = ink, fontSize = 14.sp)
            Text(copy.remainingMoney(MoneyFormat.formatLei(remainingBani)), color = inkMuted, fontSize = 14.sp)
            // The discount note appears only when the state reports a discount. It signals that
            // the totals above already include it.
            if (state.hasDiscount) Text(copy.discountsIncluded, color = inkMuted, fontSize = 12.sp)
            PrimaryButton(copy.nextPerson, onClick = viewModel::nextPerson)
            SecondaryButton(copy.continueTip, onClick = viewModel::finishAssign)
        }
    }

    // The add dialog starts with an empty name. Confirming hands the text to addPerson and then
    // closes the dialog.
    if (addingPerson) {
        NameDialog(
            title = copy.addPersonTitle,
            initialName = "",
            confirmLabel = copy.add,
            onDismiss = { addingPerson = false },
            onConfirm = {
                viewModel.addPerson(it)
                addingPerson = false
            },
        )
    }
    // The rename dialog is prefilled with the current name. Its delete action does not remove the
    // person here; it passes id and name to askDeletePerson and closes the dialog.
    renamingPerson?.let { person ->
        NameDialog(
            title = copy.renamePerson,
            initialName = person.name,
            confirmLabel = copy.save,
            onDismiss = { renamingPerson = null },
            onConfirm = {
                viewModel.renamePerson(person.id, it)
                renamingPerson = null
            },
            onDelete = {
                viewModel.askDeletePerson(person.id, person.name)
                renamingPerson = null
            },
        )
    }
    // The sheet works on the UiLine captured when Share was tapped. Confirm forwards the chosen
    // ids to shareLine for that line's id and closes the sheet.
    sharingLine?.let { line ->
        ShareSheet(
            line = line,
            state = state,
            onDismiss = { sharingLine = null },
            onConfirm = { ids ->
                viewModel.shareLine(line.id, ids)
                sharingLine = null
            },
        )
    }
}

/**
 * Shows one person as a circle with their initial above their name. Tap and long press are handled
 * separately through combinedClickable. When selected, the circle fades to lime over 200 ms and
 * gets a thicker dark border, and the name turns bold and dark green.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PersonChip(
    person: UiPerson,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val chipColor by animateColorAsState(
        if (selected) lime else white,
        tween(200),
        label = "person",
    )
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(52.dp)
                .border(if (selected) 2.dp else 1.dp, if (selected) greenDark else border, CircleShape)
                .background(chipColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(person.initial, color = greenDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            person.name,
            color = if (selected) greenDark else ink,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Renders one bill line in one of three modes. Plain lines toggle with a tap or a checkbox.
 * Whole-piece lines use a − / + stepper. Shared lines offer only Clear Share. A line counts as
 * selected when its active quantity is above zero, and "solo" means selected and not shared. Solo
 * lines get a dark border, and both solo and shared lines get the soft green background.
 */
@Composable
private fun AssignCard(
    line: UiLine,
    personName: String?,
    onToggle: () -> Unit,
    onQuantityChange: (Long) -> Unit,
    onShare: () -> Unit,
    onClearShare: () -> Unit,
) {
    val copy = LocalAppText.current
    val selected = line.activeQuantityMilli > 0L
    val isSolo = selected && line.sharedNames == null
    val containerColor by animateColorAsState(
        if (isSolo || line.sharedNames != null) greenSoft else white,
        tween(200),
        label = "line",
    )
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, if (isSolo) greenDark else border, shape)
            .background(containerColor)
            .then(if (line.integerPieces || line.sharedNames != null) Modifier else Modifier.clickable(onClick = onToggle))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox appears under the same condition as the card's clickable modifier, so
            // both routes call the same onToggle.
            if (line.sharedNames == null && !line.integerPieces) Checkbox(checked = selected, onCheckedChange = { onToggle() })
            Column(Modifier.weight(1f)) {
                Text(line.name, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(copy.quantityOf(line.quantityMilli), color = inkMuted, fontSize = 13.sp)
                if (line.needsReview) Text(copy.toCheck, color = danger, fontSize = 12.sp)
            }
            PriceText(line.amountBani, color = greenDark)
        }
        // Whole quantities show the pieces left, using integer division: 3000 with 2000 remaining
        // shows 2, and 3000 with 0 remaining shows 0 pieces, not fullyAssigned. Fractional
        // quantities, such as 1500, show oneLeft while anything remains and fullyAssigned only at
        // zero.
        val remainingText = when {
            line.quantityMilli % 1000L == 0L -> copy.remainingPieces((line.remainingMilli / 1000L).toInt())
            line.remainingMilli > 0 -> copy.oneLeft
            else -> copy.fullyAssigned
        }
        Text(remainingText, color = ink, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        // A non-blank holderLabel takes precedence. Otherwise a selected line names its chooser,
        // falling back to copy.you when there is no assignee name.
        if (line.holderLabel.isNotBlank()) {
            Text(line.holderLabel, color = greenDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        } else if (selected) {
            Text(copy.chosenBy(personName ?: copy.you), color = greenDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        // The stepper appears only for whole-piece lines that are not shared. Each press asks
        // changePieces for a change of exactly one piece, ±1000 thousandths.
        if (line.integerPieces && line.sharedNames == null) {
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StepButton("−") { onQuantityChange(-1000L) }
                // This shows the active person's current quantity of the line, not the line's
                // total quantity.
                Text(MoneyFormat.formatQuantity(line.activeQuantityMilli), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                StepButton("+") { onQuantityChange(1000L) }
                Text(copy.forPerson(personName ?: copy.activePerson), color = inkMuted, fontSize = 13.sp)
            }
        }
        if (line.sharedNames == null) {
            TextButton(onClick = onShare) {
                Text(copy.shareItem, color = greenDark)
            }
        } else {
            TextButton(onClick = onClearShare) {
                Text(copy.clearShare, color = greenDark)
            }
        }
    }
}

/**
 * Draws a 48 dp filled circle with a one-character label. The top padding is applied after the
 * clickable, so it moves the glyph down inside the circle without shrinking the tap area.
 */
@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .size(48.dp)
            .background(greenDark, CircleShape)
            .clickable(onClick = onClick)
            .padding(top = 6.dp),
        color = white,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/**
 * Handles both adding and renaming people through one dialog. The typed value is remembered from
 * initialName when the dialog first composes. Because the callers stop composing the dialog on
 * close, the next open starts fresh. Confirm is disabled while the text is blank or only
 * whitespace, but the value is passed on untrimmed. The delete button and its note appear only
 * when onDelete is provided.
 */
@Composable
private fun NameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    var value by remember { mutableStateOf(initialName) }
    val copy = LocalAppText.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    singleLine = true,
                    label = { Text(copy.name) },
                )
                if (onDelete != null) {
                    Text(
                        copy.deleteNeedsConfirm,
                        color = inkMuted,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(value) }, enabled = value.isNotBlank()) { Text(confirmLabel) } },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                if (onDelete != null) TextButton(onClick = onDelete) { Text(copy.delete) }
                TextButton(onClick = onDismiss) { Text(copy.cancel) }
            }
        },
    )
}

/**
 * Lets the user pick who splits a line equally. The selection is remembered per line id and starts
 * with every person ticked. A preview is computed only with two or more people, by passing the
 * line amount (clamped at zero) to LargestRemainder.allocate with a weight of 1 per selected
 * person.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShareSheet(
    line: UiLine,
    state: NotaUiState,
    onDismiss: () -> Unit,
    onConfirm: (List<Long>) -> Unit,
) {
    val copy = LocalAppText.current
    // Keying on line.id resets the ticks to "everyone" whenever the sheet opens for a different
    // line.
    var selected by remember(line.id) { mutableStateOf(state.people.map { it.id }.toSet()) }
    val preview = if (selected.size >= 2) {
        LargestRemainder.allocate(line.amountBani.coerceAtLeast(0L), List(selected.size) { 1L })
    } else {
        emptyList()
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = white) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text(copy.shareItem, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(copy.splitNote(line.name), color = inkMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
            state.people.forEach { person ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = selected.contains(person.id),
                        onCheckedChange = { checked ->
                            selected = if (checked) selected + person.id else selected - person.id
                        },
                    )
                    Text(person.name, fontSize = 16.sp)
                }
            }
            if (preview.isNotEmpty()) {
                // If every previewed share is the same amount, one eachShare label is shown.
                // Otherwise the label lists every share in preview order.
                val label = preview.distinct().let { values ->
                    if (values.size == 1) copy.eachShare(MoneyFormat.formatLei(values.first()))
                    else copy.shares(preview.joinToString(", ") { MoneyFormat.formatLei(it) })
                }
                Text(label, color = greenDark, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 8.dp))
            }
            // Below two people the preview list is empty, so only this hint shows and the confirm
            // button is disabled.
            if (selected.size < 2) Text(copy.pickTwo, color = inkMuted, fontSize = 13.sp)
            // Ids are emitted in state.people order rather than tick order. Any selected id whose
            // person is no longer in the state is dropped.
            PrimaryButton(copy.shareEqual, onClick = { onConfirm(state.people.mapNotNull { if (it.id in selected) it.id else null }) }, enabled = selected.size >= 2)
        }
    }
}
