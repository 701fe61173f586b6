package com.gartetor.app.ui.categories

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.gartetor.app.data.model.Category

@Composable
internal fun CategoryHeadline(cat: Category) = Text(cat.name)

@Composable
internal fun CategoryLeading(cat: Category) = CategoryIcon(cat, size = 24)

/** The category's icon in its own colour; [size] is in dp. */
@Composable
internal fun CategoryIcon(cat: Category, size: Int) {
    val icon = when (cat.icon) {
        "inbox" -> Icons.Default.Inbox
        "block" -> Icons.Default.Block
        else -> Icons.AutoMirrored.Filled.Label
    }
    Icon(icon, contentDescription = null, modifier = Modifier.size(size.dp), tint = parseColor(cat.color))
}

/** The default and blocked rows are built in: they can't be edited, moved or deleted. */
@Composable
internal fun CategoryTrailing(cat: Category) =
    Icon(Icons.Default.Lock, contentDescription = "${cat.name} is built in", modifier = Modifier.size(18.dp))

@Composable
internal fun DeleteDialogText() = Text("Its conversations stay; only the category and its assignments are removed.")

@Composable
internal fun DeleteLabel() = Text("Delete")

@Composable
internal fun CancelDeleteLabel() = Text("Cancel")

@Composable
internal fun EditDialogTitle() = Text("Category")

@Composable
internal fun NameFieldLabel() = Text("Name")

@Composable
internal fun SaveLabel() = Text("Save")

@Composable
internal fun CancelEditLabel() = Text("Cancel")

/**
 * Dragging the row vertically past [swipeThreshold] moves it one place up or down through
 * [onIndexChange] (from, to), once per step; the drag goes on from the row's new place.
 */
internal fun Modifier.draggableItem(
    listState: LazyListState,
    itemKey: Long,
    items: List<Category>,
    swipeThreshold: Dp,
    onIndexChange: (Int, Int) -> Unit
): Modifier = pointerInput(itemKey, items, listState) {
    val step = swipeThreshold.toPx()
    var offset = 0f
    detectVerticalDragGestures(onDragStart = { offset = 0f }) { change, dragAmount ->
        change.consume()
        offset += dragAmount
        while (offset >= step || offset <= -step) {
            val from = items.indexOfFirst { it.id == itemKey }
            val to = if (offset > 0) from + 1 else from - 1
            offset -= if (offset > 0) step else -step
            if (from >= 0 && to in items.indices) onIndexChange(from, to)
        }
    }
}
