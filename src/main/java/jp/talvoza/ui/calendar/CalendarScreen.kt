/*
 * Draws a calendar that reads everything from CalendarViewModel and sends every click and edit
 * back to it. The header moves the period and switches between month and week view, chips set the
 * filter, cells select a day, and the selected day's events are listed below. One coroutine, tied
 * to the view model, loads room events and then polls for due reminders while the screen is shown.
 */
package jp.talvoza.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FilterChip
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.store.TalvoZaAppStore
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate

/**
 * Headers run Monday to Sunday, so monthDays and weekDays must place each date in a Monday-first
 * column for the labels to line up.
 */
private val weekdayLabels = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * Calendar screen: month or week grid with filter chips, the selected day's events, a small add
 * form and the reminder settings. Room events are fetched once; due reminders are checked every 30 s.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CalendarScreen(
    store: TalvoZaAppStore = remember { TalvoZaAppStore() },
    viewModel: CalendarViewModel = remember(store) { CalendarViewModel(store) },
) {
    // Keyed on the view model, so a new view model cancels this loop and starts another one, and
    // leaving the screen cancels it at the delay.
    LaunchedEffect(viewModel) {
        // Room events load once per launch, before the first reminder check.
        viewModel.refreshRoomEvents()
        while (true) {
            viewModel.checkDueNotifications()
            // The first check runs at once, then one every 30 seconds, so a reminder that falls
            // due between checks waits up to 30 s.
            delay(30_000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
    ) {
        Text("Calendar", fontSize = 17.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { viewModel.previous() }) { Text("<") }
            Text(viewModel.headerLabel(), fontSize = 15.sp)
            TextButton(onClick = { viewModel.next() }) { Text(">") }
            TextButton(onClick = { viewModel.toggleViewMode() }) { Text("View: ${viewModel.viewMode.label}") }
        }
        Row(modifier = Modifier.padding(vertical = 4.dp)) {
            CalendarFilter.entries.forEach { f ->
                FilterChip(
                    selected = viewModel.filter == f,
                    onClick = { viewModel.filter = f },
                    modifier = Modifier.padding(end = 6.dp),
                ) { Text(f.label, fontSize = 12.sp) }
            }
        }

        Row(Modifier.fillMaxWidth()) {
            // Each label has weight 1, the same as each day cell, so every header sits over its
            // column.
            weekdayLabels.forEach { Text(it, modifier = Modifier.weight(1f), fontSize = 11.sp) }
        }
        // Month view: rows of 7, null cells blank. Week view: one row.
        val weeks = if (viewModel.viewMode == CalendarViewMode.Month) {
            // Each chunk of 7 becomes a row of equally weighted cells; 35 cells make five rows, so
            // monthDays is expected to pad with nulls to whole weeks.
            viewModel.monthDays().chunked(7)
        } else {
            listOf(viewModel.weekDays())
        }
        weeks.forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { day -> DayCell(day, viewModel, Modifier.weight(1f)) }
            }
        }

        Text("${viewModel.selectedDate}", modifier = Modifier.padding(top = 8.dp), fontSize = 14.sp)
        // The grid cells use the same eventsOn lookup, so this list and the selected cell always
        // show the same events.
        val dayEvents = viewModel.eventsOn(viewModel.selectedDate)
        if (dayEvents.isEmpty()) Text("No events", fontSize = 12.sp)
        dayEvents.forEach { event ->
            Text(
                "${event.time ?: "—"}  ${event.title}  (${event.sourceLabel()})",
                modifier = Modifier
                    .padding(vertical = 2.dp)
                    .background(colorFor(event.color))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
            )
        }

        AddEventForm(viewModel)
        ReminderSettings(viewModel)
    }
}

/** One grid cell: the day number and its event titles; blank for null. The selected day gets a primary border. */
@Composable
private fun DayCell(date: LocalDate?, viewModel: CalendarViewModel, modifier: Modifier) {
    // A null cell is padding: an empty box with the same minimum height keeps the row even and
    // takes no clicks.
    if (date == null) {
        Box(modifier.heightIn(min = 56.dp))
        return
    }
    // Selection is compared by date value, so it shows in both month and week view.
    val selected = date == viewModel.selectedDate
    // The outer 1dp padding keeps neighbouring borders apart. clickable comes after the border, so
    // the whole bordered area, inner padding included, selects the day.
    Column(
        modifier = modifier
            .heightIn(min = 56.dp)
            .padding(1.dp)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface.copy(alpha = 0.2f),
            )
            .clickable { viewModel.selectDay(date) }
            .padding(3.dp),
    ) {
        Text("${date.day}", fontSize = 11.sp)
        // All of the day's titles are listed, each clipped to one line. heightIn only sets a
        // minimum, so busy days make their row taller.
        viewModel.eventsOn(date).forEach { event ->
            Text(
                event.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 1.dp)
                    .background(colorFor(event.color))
                    .padding(horizontal = 2.dp),
                color = Color.White,
                fontSize = 10.sp,
                maxLines = 1,
            )
        }
    }
}

/** Title, date text and time text; shows an error when addEvent rejects them. */
@Composable
private fun AddEventForm(viewModel: CalendarViewModel) {
    var title by remember { mutableStateOf("") }
    var dateText by remember { mutableStateOf("") }
    var timeText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Text("Add event", modifier = Modifier.padding(top = 12.dp), fontSize = 14.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(title, { title = it }, Modifier.width(180.dp).padding(end = 6.dp), label = { Text("Title") })
        OutlinedTextField(dateText, { dateText = it }, Modifier.width(180.dp).padding(end = 6.dp), label = { Text("Date (yyyy-MM-dd, today)") })
        OutlinedTextField(timeText, { timeText = it }, Modifier.width(110.dp).padding(end = 6.dp), label = { Text("Time (HH:mm)") })
        // Only the title gates the button. addEvent judges the date and time text, and a true
        // result means it accepted the event.
        Button(
            onClick = {
                if (viewModel.addEvent(title, dateText, timeText)) {
                    error = null
                    title = ""
                    // The date text is kept so several events can be added to one day in a row.
                    timeText = ""
                } else {
                    // Nothing is cleared on failure, and typing does not clear the message; only a
                    // later successful add does.
                    error = "Invalid date or time"
                }
            },
            enabled = title.isNotBlank(),
        ) { Text("Add") }
    }
    error?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colors.error) }
}

/** Reminder on/off, minutes before the start, and which sources to notify for. */
@Composable
private fun ReminderSettings(viewModel: CalendarViewModel) {
    val settings = viewModel.notificationSettings
    // Kept as text so the field can be cleared while typing; only valid numbers are applied.
    var minutesText by remember { mutableStateOf(settings.minutesBefore.toString()) }
    Text("Reminders", modifier = Modifier.padding(top = 12.dp), fontSize = 14.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = settings.notifyEnabled, onCheckedChange = { viewModel.setNotifyEnabled(it) })
        Text("Notify", fontSize = 12.sp)
        // remember has no key, so the text is read from settings only once. Text like 15 is
        // applied, blank or 1x stays on screen but keeps the old value, and -5 is passed on as is.
        OutlinedTextField(
            value = minutesText,
            onValueChange = { text ->
                minutesText = text
                text.toIntOrNull()?.let { viewModel.setMinutesBefore(it) }
            },
            modifier = Modifier.width(140.dp).padding(start = 12.dp),
            label = { Text("Minutes before") },
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // One checkbox per EventSource entry, checked when that source is in targets; toggleTarget
        // flips that one membership.
        EventSource.entries.forEach { source ->
            Checkbox(checked = source in settings.targets, onCheckedChange = { viewModel.toggleTarget(source) })
            Text(source.label, modifier = Modifier.padding(end = 8.dp), fontSize = 12.sp)
        }
    }
}

/** Dark, distinct background per kind, so white text stays readable on each. */
private fun colorFor(color: EventColor): Color = when (color) {
    // The when has no else, so a new EventColor will not compile until it gets a colour here.
    EventColor.Personal -> Color(0xFF1565C0)
    EventColor.Room -> Color(0xFF2E7D32)
    EventColor.AllRooms -> Color(0xFF6A1B9A)
}
