/*
 * Shows a bottom sheet for managing categories. Default and blocked categories appear as fixed
 * rows, and the rest appear in a local list where each row can be edited, deleted or dragged into
 * a new order. The sheet keeps that list as its own snapshot state. It applies each move, save and
 * delete to the list at once and also reports the change through the matching callback. Editing
 * uses a separate dialog that sets a name and one of a fixed set of hex colors, which parseColor
 * turns into Compose colors.
 */
package com.gartetor.app.ui.categories

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.gartetor.app.data.model.Category

/**
 * The caller owns the real data. This sheet only mirrors it locally and sends every change back
 * through the four callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageCategoriesSheet(
    categories: List<Category>,
    onDismiss: () -> Unit,
    onUpdateCategory: (Category) -> Unit,
    onDeleteCategory: (Long) -> Unit,
    onReorderCategories: (List<Long>) -> Unit,
) {
    // Each of these two variables holds the category whose dialog is open, and null means that
    // dialog is closed. Both dialogs are composed after the sheet, not inside it. Saving replaces
    // the entry with the same id in the local list. Deleting calls onDeleteCategory first, then
    // removes every local entry with that id.
    var editingCategory  by remember { mutableStateOf<Category?>(null) }
    var deletingCategory by remember { mutableStateOf<Category?>(null) }

    // Keyed on categories, so a new list from the caller that is not equal to the old one rebuilds
    // this one and drops any local order. Only categories that are neither default nor blocked are
    // kept. For example, [A default, B, C blocked, D] gives [B, D].
    val orderedCategories = remember(categories) {
        mutableStateListOf(*categories.filter { !it.isDefault && !it.isBlocked }.toTypedArray())
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Manage Categories",
                style      = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier   = Modifier.padding(bottom = 16.dp))

            // Default/blocked
            categories.filter { it.isDefault || it.isBlocked }.forEach { cat ->
                ListItem(
                    headlineContent = { CategoryHeadline(cat) },
                    leadingContent  = { CategoryLeading(cat) },
                    trailingContent = { CategoryTrailing(cat) }
                )
            }

            // The divider and header appear only when there are custom categories. The LazyColumn
            // below is still composed when the list is empty.
            if (orderedCategories.isNotEmpty()) {
                Divider(Modifier.padding(vertical = 8.dp))
                Text("Custom Categories",
                    style    = MaterialTheme.typography.labelMedium,
                    color    = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
            }

            // The same state is passed to the LazyColumn and to draggableItem, so both work with
            // one list state.
            val listState = rememberLazyListState()
            // The list is capped at 400dp high, and longer lists scroll inside the sheet.
            LazyColumn(
                state    = listState,
                modifier = Modifier.heightIn(max = 400.dp)
            ) {
                // Keying by id keeps each row's identity when it moves, which animateItem needs to
                // animate the move. LazyColumn keys must be unique, so two categories with the
                // same id are not allowed here.
                itemsIndexed(
                    orderedCategories,
                    key = { _, c -> c.id }
                ) { index, cat ->
                    Card(
                        modifier = Modifier.padding(vertical = 3.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        // onIndexChange removes the item and reinserts it at toIdx, then sends the
                        // full id order to the caller. For example, moving index 0 to 2 in [B, D,
                        // E] gives [D, E] after removal and [D, E, B] after insertion, and the
                        // caller receives the ids of [D, E, B].
                        ListItem(
                            headlineContent = {
                                CategoryHeadline(cat)
                            },
                            leadingContent = { CategoryIcon(cat, size = 22) },
                            trailingContent = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Setting this state opens EditCategoryDialog for this row.
                                    IconButton(onClick = { editingCategory = cat }) {
                                        Icon(Icons.Default.Edit, "Edit", Modifier.size(18.dp))
                                    }
                                    // Setting this state opens the delete confirmation instead of
                                    // deleting at once.
                                    IconButton(onClick = { deletingCategory = cat }) {
                                        Icon(Icons.Default.Delete, "Delete", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                                    }
                                    // This icon is only a visual cue. The drag behavior comes from
                                    // the modifier on the whole ListItem.
                                    Icon(Icons.Default.DragHandle, "Drag", Modifier.size(20.dp))
                                }
                            },
                            modifier = Modifier
                                .animateItem()
                                .draggableItem(
                                    listState = listState,
                                    itemKey = cat.id,
                                    items = orderedCategories,
                                    swipeThreshold = 50.dp,
                                    onIndexChange = { fromIdx, toIdx ->
                                        val moved = orderedCategories.removeAt(fromIdx)
                                        orderedCategories.add(toIdx, moved)
                                        onReorderCategories(orderedCategories.map { it.id })
                                    }
                                )
                        )
                    }
                }
            }

            // Leaves room below the list at the bottom of the sheet.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    // Edit dialog
    editingCategory?.let { cat ->
        EditCategoryDialog(
            category  = cat,
            onDismiss = { editingCategory = null },
            onSave    = { updated ->
                onUpdateCategory(updated)
                val idx = orderedCategories.indexOfFirst { it.id == updated.id }
                if (idx >= 0) orderedCategories[idx] = updated
                editingCategory = null
            }
        )
    }

    // Delete confirm
    deletingCategory?.let { cat ->
        AlertDialog(
            onDismissRequest  = { deletingCategory = null },
            title             = { Text("Delete \"${cat.name}\"?") },
            text              = { DeleteDialogText() },
            confirmButton     = {
                TextButton(
                    onClick = {
                        onDeleteCategory(cat.id)
                        orderedCategories.removeAll { it.id == cat.id }
                        deletingCategory = null
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) { DeleteLabel() }
            },
            dismissButton = { TextButton({ deletingCategory = null }) { CancelDeleteLabel() } }
        )
    }
}

/**
 * Returns an edited copy through onSave. Every field other than name and color is kept from the
 * category passed in, including its id.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EditCategoryDialog(
    category: Category,
    onDismiss: () -> Unit,
    onSave: (Category) -> Unit
) {
    // Both values are remembered without keys. They are read from category only when the dialog
    // first enters composition, and later changes to the parameter do not reset them.
    var name  by remember { mutableStateOf(category.name) }
    var color by remember { mutableStateOf(category.color) }

    // Twelve hex strings that parseColor can read. Split into rows of six, they form two rows.
    val colors = listOf(
        "#F44336","#E91E63","#9C27B0","#673AB7","#2196F3","#03A9F4",
        "#009688","#4CAF50","#8BC34A","#FF9800","#FF5722","#795548"
    )

    // The dialog does not close itself. onDismiss and onSave each leave that to the caller, which
    // clears its editing state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { EditDialogTitle() },
        text = {
            Column {
                // The name is stored exactly as typed, without trimming. Only the enabled flag on
                // Save checks that it is not blank.
                OutlinedTextField(value = name, onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(), label = { NameFieldLabel() }, singleLine = true)
                Spacer(Modifier.height(16.dp))
                Text("Color", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // Color swatches, six per row
                val rows = colors.chunked(6)
                // Each row spreads its swatches evenly across the full width.
                Column {
                    // A spacer follows every row, including the last one.
                    rows.forEach { row ->
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.Top) {
                            // Tapping a swatch sets color to that exact hex string.
                            row.forEach { c ->
                                Box(Modifier.size(32.dp).clip(CircleShape)
                                    .background(parseColor(c)).combinedClickable { color = c },
                                    contentAlignment = Alignment.Center) {
                                    // The check mark shows only when the stored color equals the
                                    // swatch string exactly. If the category's color is not one of
                                    // these strings, for example because its letter case differs,
                                    // no swatch is checked until the user picks one.
                                    if (c == color) Icon(Icons.Default.Check, null, Modifier.size(16.dp), Color.White)
                                }
                            }
                        }
                        // Keeps a gap between swatch rows.
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(category.copy(name = name, color = color)) },
                enabled = name.isNotBlank()
            ) { SaveLabel() }
        },
        dismissButton = { TextButton(onDismiss) { CancelEditLabel() } }
    )
}

/**
 * Uses the Android parser, which accepts forms such as #RRGGBB and #AARRGGBB. Any exception from
 * it, such as for a string without the leading #, returns the fixed opaque fallback color.
 */
internal fun parseColor(hex: String): Color = try {
    Color(android.graphics.Color.parseColor(hex))
} catch (_: Exception) {
    // The fallback means a bad stored color still draws a swatch instead of crashing the UI.
    Color(0xFF2196F3)
}
