/*
 * Clears the shared deletingCategory state to null when invoked, leaving no category pending
 * deletion.
 */
package com.gartetor.app.ui.categories

import androidx.compose.runtime.MutableState
import com.gartetor.app.data.model.Category

internal class CancelDeleteAction(private val deletingCategory: MutableState<Category?>) :
    () -> Unit {
    override fun invoke() {
        deletingCategory.value = null
    }
}
