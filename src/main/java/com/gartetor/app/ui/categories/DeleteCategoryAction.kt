/*
 * Reports cat's id through onDeleteCategory, removes it from the shared ordered list, then clears
 * deletingCategory.
 */
package com.gartetor.app.ui.categories

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.gartetor.app.data.model.Category

internal class DeleteCategoryAction(
    private val onDeleteCategory: (Long) -> Unit,
    private val cat: Category,
    private val orderedCategories: SnapshotStateList<Category>,
    private val deletingCategory: MutableState<Category?>
) : () -> Unit {
    override fun invoke() {
        onDeleteCategory(cat.id)
        // Matches by id, not equality, so entries differing from cat in other fields are removed
        // too.
        orderedCategories.removeAll { it.id == cat.id }
        // Closes the delete confirmation.
        deletingCategory.value = null
    }
}
