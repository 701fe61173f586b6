/*
 * Renders each category as a row of a lazy list, with arrow buttons that reorder the shared
 * SnapshotStateList in place and edit and delete buttons that store the chosen category into one
 * of two MutableState holders. After each move, the callback receives the full id order. The class
 * is itself a LazyListScope function, so an instance can be passed directly as a lazy column's
 * content. Changes to the snapshot list recompose the rows.
 */
package com.gartetor.app.ui.categories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import com.gartetor.app.data.model.Category

/**
 * Category list content: one row per category with move up, move down, edit and delete buttons.
 */
private class CategoryListContent(
    private val orderedCategories: SnapshotStateList<Category>,
    private val onReorderCategories: (List<Long>) -> Unit,
    private val editingCategory: MutableState<Category?>,
    private val deletingCategory: MutableState<Category?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are keyed by category id, so ids must be unique in the list, as Compose requires
        // unique keys for lazy items.
        lazyColumn.items(
            count = orderedCategories.size,
            key = { index -> categoryKey(orderedCategories[index]) },
            contentType = { null }
        ) { index ->
            val cat = orderedCategories[index]
            ListItem(
                headlineContent = { CategoryHeadline(cat) },
                leadingContent = { CategoryLeading(cat) },
                trailingContent = {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // The position is looked up by identity at composition, so the buttons act
                        // on where the category sits now; if it is missing, -1 disables move up
                        // and move leaves the list unchanged.
                        val index = orderedCategories.indexOf(cat)
                        // Disabled on the first row, where there is nothing above to swap with.
                        IconButton(
                            onClick = { moveUp(index, orderedCategories, onReorderCategories) },
                            enabled = index > 0
                        ) { moveUpIcon() }
                        // Disabled on the last row; for [A, B, C], C at index 2 fails 2 < 2.
                        IconButton(
                            onClick = { moveDown(index, orderedCategories, onReorderCategories) },
                            enabled = index < orderedCategories.size - 1
                        ) { moveDownIcon() }
                        IconButton(
                            onClick = { requestEdit(cat, editingCategory) }
                        ) { editIcon() }
                        IconButton(
                            onClick = { requestDelete(cat, deletingCategory) }
                        ) { deleteIcon() }
                    }
                }
            )
        }
    }
}

private fun categoryKey(cat: Category): Any = cat.id

private fun moveUp(index: Int, list: SnapshotStateList<Category>, onReorder: (List<Long>) -> Unit) =
    move(index, index - 1, list, onReorder)

private fun moveDown(index: Int, list: SnapshotStateList<Category>, onReorder: (List<Long>) -> Unit) =
    move(index, index + 1, list, onReorder)

/** Moves the category at [from] to [to] and reports the new id order; out-of-range moves do nothing. */
private fun move(from: Int, to: Int, list: SnapshotStateList<Category>, onReorder: (List<Long>) -> Unit) {
    // Both ends are checked, so a stale index cannot throw.
    if (from !in list.indices || to !in list.indices) return
    // For [A, B, C] with from 0 and to 1, removing A leaves [B, C], and inserting at 1 gives [B,
    // A, C].
    list.add(to, list.removeAt(from))
    // Reports the whole list's ids after the move, not just the two that swapped.
    onReorder(list.map { it.id })
}

@Composable
private fun moveUpIcon() = Icon(Icons.Default.KeyboardArrowUp, "Move up")

@Composable
private fun moveDownIcon() = Icon(Icons.Default.KeyboardArrowDown, "Move down")

@Composable
private fun editIcon() = Icon(Icons.Default.Edit, "Edit")

@Composable
private fun deleteIcon() = Icon(Icons.Default.Delete, "Delete")

/**
 * Only records the request; whatever shows an editor must observe this state.
 */
private fun requestEdit(cat: Category, editingCategory: MutableState<Category?>) {
    editingCategory.value = cat
}

private fun requestDelete(cat: Category, deletingCategory: MutableState<Category?>) {
    deletingCategory.value = cat
}
