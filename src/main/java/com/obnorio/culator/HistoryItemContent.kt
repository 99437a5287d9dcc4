/*
 * Renders one calculation history entry as a rounded card inside a lazy list and offers actions on
 * it through a dropdown menu. The card shows the entry's formatted timestamp, its equation and its
 * result. A long press stores the entry in the shared selectedEntry state, and every card compares
 * that state with its own entry, so the menu opens under the card whose entry equals the stored
 * one. Restore and Delete pass the entry to the matching callback and then clear the selection, as
 * dismissing the menu also does.
 */
package com.obnorio.culator

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

/**
 * Holds the list, date format and callbacks so one instance can be invoked for each index; the
 * selection state is supplied by the caller and shared by all cards.
 */
class HistoryItemContent(
    private val items: List<HistoryEntry>,
    private val selectedEntry: MutableState<HistoryEntry?>,
    private val dateFormat: DateFormat,
    private val onRestore: (HistoryEntry) -> Unit,
    private val onDelete: (HistoryEntry) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must lie within the list's bounds, or this lookup throws
        // IndexOutOfBoundsException.
        val entry = items[index]

        Box {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.background,
                        RoundedCornerShape(12.dp)
                    )
                    // A long press opens the actions menu for this entry
                    .combinedClickable(
                        onLongClickLabel = "Equation actions",
                        onLongClick = { selectedEntry.value = entry },
                        onClick = { },
                    )
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The timestamp is read as milliseconds since the epoch, which is what Date(Long)
                // expects.
                Text(
                    text = dateFormat.format(Date(entry.timestamp)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Text(
                    text = entry.equation,
                    fontSize = 20.sp
                )
                Text(
                    text = "= ${entry.result}",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 22.sp
                )
            }

            // Expanded only while the shared selection equals this entry.
            DropdownMenu(
                selectedEntry.value == entry,
                onDismissRequest = { selectedEntry.value = null }
            ) {
                // Clearing the selection after the callback is what closes the menu; without it
                // the menu would stay expanded after the action.
                DropdownMenuItem(
                    onClick = {
                        onRestore(entry)
                        selectedEntry.value = null
                    },
                    text = { Text("Restore", fontSize = 12.sp) },
                    leadingIcon = { Icon(Icons.Default.Edit, null) }
                )
                DropdownMenuItem(
                    onClick = {
                        onDelete(entry)
                        selectedEntry.value = null
                    },
                    text = { Text("Delete", fontSize = 12.sp) },
                    leadingIcon = { Icon(Icons.Default.Delete, null) }
                )
            }
        }
    }
}
