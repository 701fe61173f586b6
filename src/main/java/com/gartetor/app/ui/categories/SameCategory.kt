/*
 * Predicate matching any category whose id equals the held one's.
 */
package com.gartetor.app.ui.categories

import com.gartetor.app.data.model.Category

private class SameCategory(private val cat: Category) : (Category) -> Boolean {
    override fun invoke(other: Category) = other.id == cat.id
}
