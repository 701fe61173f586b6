/*
 * Manages categories and which phone addresses belong to them, and uses that membership to filter
 * conversation lists. Every address is reduced to digits and plus signs before any read or write,
 * so differently formatted numbers match. Blocking is membership in the category the DAO returns
 * as the blocked one: blocking moves a contact there, and filtering reads that set to hide or show
 * blocked conversations.
 */
package com.gartetor.app.data.repository

import com.gartetor.app.data.db.CategoryDao
import com.gartetor.app.data.db.ContactCategoryDao
import com.gartetor.app.data.model.Category
import com.gartetor.app.data.model.ContactCategory
import com.gartetor.app.data.model.Conversation
import kotlinx.coroutines.flow.Flow

class CategoryRepository(
    private val categoryDao: CategoryDao,
    private val contactCategoryDao: ContactCategoryDao
) {
    val categories: Flow<List<Category>> = categoryDao.getAllCategories()

    suspend fun addCategory(name: String, color: String = "#2196F3", icon: String = "label"): Long {
        // New categories go after the highest stored sort order; with none stored the fallback is
        // 0, so the first category gets 1.
        val maxOrder = categoryDao.getMaxSortOrder() ?: 0
        return categoryDao.insert(
            Category(
                name = name,
                color = color,
                icon = icon,
                sortOrder = maxOrder + 1
            )
        )
    }

    suspend fun updateCategory(category: Category) {
        categoryDao.update(category)
    }

    suspend fun deleteCategory(id: Long) {
        categoryDao.deleteById(id)
    }

    suspend fun reorderCategories(orderedIds: List<Long>) {
        // Each id's sort order becomes its list position, so ids [7, 3] get 0 and 1; ids left out
        // of the list keep their old values.
        orderedIds.forEachIndexed { index, id ->
            categoryDao.updateSortOrder(id, index)
        }
    }

    // ── Contact assignment ──────────────────────────────────────────────

    suspend fun assignToCategory(address: String, categoryId: Long) {
        contactCategoryDao.assign(
            ContactCategory(normalizeNumber(address), categoryId)
        )
    }

    suspend fun removeFromCategory(address: String, categoryId: Long) {
        contactCategoryDao.unassign(normalizeNumber(address), categoryId)
    }

    suspend fun moveToCategory(address: String, categoryId: Long) {
        val normalized = normalizeNumber(address)
        // Clearing all existing assignments first means the contact ends up only in the target
        // category instead of gaining one more.
        contactCategoryDao.removeAllCategories(normalized)
        contactCategoryDao.assign(ContactCategory(normalized, categoryId))
    }

    suspend fun getCategoryIds(address: String): List<Long> {
        return contactCategoryDao.getCategoryIdsForContact(normalizeNumber(address))
    }

    // ── Filtering ───────────────────────────────────────────────────────

    /**
     * Filter conversations to only those belonging to the given category.
     * Default category shows all non-blocked contacts. Blocked category shows blocked contacts.
     */
    suspend fun filterByCategory(
        conversations: List<Conversation>,
        categoryId: Long
    ): List<Conversation> {
        // If no category has this id, the result is null and the else branch filters by membership
        // rows for that id.
        val cat = categoryDao.getById(categoryId)
        val blockedAddresses = getBlockedContacts()

        return when {
            cat?.isDefault == true -> {
                conversations.filter { conv ->
                    normalizeNumber(conv.address) !in blockedAddresses
                }
            }
            cat?.isBlocked == true -> {
                conversations.filter { conv ->
                    normalizeNumber(conv.address) in blockedAddresses
                }
            }
            else -> {
                // A conversation appears in an ordinary category only if its address is assigned
                // there and is not in the blocked set.
                val addresses = contactCategoryDao.getContactsInCategoryOnce(categoryId)
                    .map { normalizeNumber(it) }
                    .toSet()
                conversations.filter { conv ->
                    normalizeNumber(conv.address) in addresses &&
                    normalizeNumber(conv.address) !in blockedAddresses
                }
            }
        }
    }

    /**
     * Get the unread count for a specific category.
     */
    suspend fun getUnreadCountForCategory(
        conversations: List<Conversation>,
        categoryId: Long
    ): Int {
        // This sums unread counts over the same filtered list, so blocked conversations never add
        // to the default or ordinary categories.
        return filterByCategory(conversations, categoryId).sumOf { it.unreadCount }
    }

    // ── Blocking ────────────────────────────────────────────────────────

    suspend fun blockContact(address: String) {
        // With no blocked category, blocking and unblocking do nothing. Blocking also drops the
        // contact's other category memberships through moveToCategory.
        val blocked = categoryDao.getBlockedCategory() ?: return
        moveToCategory(address, blocked.id)
    }

    suspend fun unblockContact(address: String) {
        val blocked = categoryDao.getBlockedCategory() ?: return
        removeFromCategory(address, blocked.id)
    }

    suspend fun isBlocked(address: String): Boolean {
        // With no blocked category, no address counts as blocked.
        val blocked = categoryDao.getBlockedCategory() ?: return false
        val catIds = getCategoryIds(address)
        return blocked.id in catIds
    }

    suspend fun getBlockedContacts(): Set<String> {
        val blocked = categoryDao.getBlockedCategory() ?: return emptySet()
        return contactCategoryDao.getContactsInCategoryOnce(blocked.id)
            .map { normalizeNumber(it) }
            .toSet()
    }

    private fun normalizeNumber(number: String): String {
        // Any character other than a digit or a plus sign is removed, so "(555) 123-4567" becomes
        // "5551234567" and "+1 555-0100" becomes "+15550100".
        return number.replace(Regex("[^+\\d]"), "")
    }
}
