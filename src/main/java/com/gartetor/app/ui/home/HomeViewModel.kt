/*
 * Holds the home screen's conversation-list state. It reads SMS conversations, tags each with the
 * category ids of its address, and publishes them filtered by the selected tab, along with
 * per-category unread counts and search results. loadConversations rebuilds both the list and the
 * counts. Each action that changes membership, blocking, read state or threads awaits its
 * repository call and then reloads. The conversations flow recomputes whenever either the full
 * list or the selected id changes.
 */
package com.gartetor.app.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.gartetor.app.data.db.GartetorDatabase
import com.gartetor.app.data.model.Category
import com.gartetor.app.data.model.Conversation
import com.gartetor.app.data.repository.CategoryRepository
import com.gartetor.app.data.repository.SmsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Supplies the two DAOs for the category repository and is also read directly for the category
     * list when counting unread messages.
     */
    private val db = GartetorDatabase.getDatabase(app)
    private val smsRepo = SmsRepository(app)
    private val categoryRepo = CategoryRepository(db.categoryDao(), db.contactCategoryDao())

    // ── all categories ────────────────────────────────────────────────────────
    val categories: Flow<List<Category>> = categoryRepo.categories

    // ── selected tab ──────────────────────────────────────────────────────────
    private val _selectedCategoryId = MutableStateFlow(1L)
    /**
     * Starts at 1, so before any selectCategory call observers see the default tab.
     */
    val selectedCategoryId: StateFlow<Long> = _selectedCategoryId

    // ── all conversations ─────────────────────────────────────────────────────
    private val _allConversations = MutableStateFlow<List<Conversation>>(emptyList())

    // ── filtered by selected category ─────────────────────────────────────────
    val conversations: StateFlow<List<Conversation>> = combine(
        _allConversations, _selectedCategoryId
    ) { conversations, categoryId ->
        if (categoryId < 1L)
            // An id below 1 skips filtering; the default tab (1) shows every conversation that
            // is not blocked, as filterByCategory says.
            conversations
        else
            categoryRepo.filterByCategory(conversations, categoryId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ── unread counts per category ────────────────────────────────────────────
    private val _unreadCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())
    /**
     * Keyed by category id and replaced as a whole on each load, so an entry for a deleted
     * category stays until the next load.
     */
    val unreadCounts: StateFlow<Map<Long, Int>> = _unreadCounts

    // ── search ────────────────────────────────────────────────────────────────
    private val _searchQuery   = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery
    private val _searchResults = MutableStateFlow<List<Conversation>>(emptyList())
    val searchResults: StateFlow<List<Conversation>> = _searchResults

    /**
     * The list stays empty until this first load's coroutine finishes, so observers first receive
     * emptyList().
     */
    init { loadConversations() }

    // ── load ──────────────────────────────────────────────────────────────────
    fun loadConversations() {
        viewModelScope.launch {
            // For each conversation, getCategoryIds is awaited in turn, giving one lookup per
            // address inside this coroutine.
            val raw = smsRepo.getConversations()
            val enriched = raw.map { conv ->
                conv.copy(categoryIds = categoryRepo.getCategoryIds(conv.address))
            }
            // The counts below are built from this same enriched list, so tab badges match the
            // list just published.
            _allConversations.value = enriched

            // fetch unread per category
            val allCats = db.categoryDao().getAllCategoriesOnce()
            // With categories 1 and 3, for example, this yields a map of 1 to its count and 3 to
            // its count.
            val counts = allCats.associate { cat ->
                cat.id to categoryRepo.getUnreadCountForCategory(enriched, cat.id)
            }
            _unreadCounts.value = counts
        }
    }

    // ── category actions ──────────────────────────────────────────────────────
    fun selectCategory(categoryId: Long) { _selectedCategoryId.value = categoryId }

    fun moveToCategory(address: String, categoryId: Long) {
        viewModelScope.launch {
            categoryRepo.moveToCategory(address, categoryId)
            // Reloading after the awaited change makes categoryIds and counts reflect the new
            // membership. loadConversations starts its own coroutine, so this one does not wait
            // for it.
            loadConversations()
        }
    }

    fun assignToCategory(address: String, categoryId: Long) {
        viewModelScope.launch {
            categoryRepo.assignToCategory(address, categoryId)
            loadConversations()
        }
    }

    fun addCategory(name: String, color: String) {
        // No reload follows, so the conversations' categoryIds and unreadCounts stay as last
        // loaded.
        viewModelScope.launch { categoryRepo.addCategory(name, color) }
    }

    fun updateCategory(category: Category) {
        viewModelScope.launch { categoryRepo.updateCategory(category) }
    }

    fun deleteCategory(categoryId: Long) {
        viewModelScope.launch {
            categoryRepo.deleteCategory(categoryId)
            // Falls back to tab 1 so the filter never runs against the id that was just deleted.
            if (_selectedCategoryId.value == categoryId)
                _selectedCategoryId.value = 1L
        }
    }

    fun reorderCategories(orderedIds: List<Long>) {
        viewModelScope.launch { categoryRepo.reorderCategories(orderedIds) }
    }

    // ── block / unblock ───────────────────────────────────────────────────────
    fun blockContact(address: String) {
        viewModelScope.launch {
            categoryRepo.blockContact(address)
            loadConversations()
        }
    }

    fun unblockContact(address: String) {
        viewModelScope.launch {
            categoryRepo.unblockContact(address)
            loadConversations()
        }
    }

    // ── thread actions ────────────────────────────────────────────────────────
    fun markRead(threadId: Long) {
        viewModelScope.launch {
            smsRepo.markThreadRead(threadId)
            loadConversations()
        }
    }

    fun deleteThread(threadId: Long) {
        viewModelScope.launch {
            smsRepo.deleteThread(threadId)
            loadConversations()
        }
    }

    // ── search ────────────────────────────────────────────────────────────────
    fun search(query: String) {
        _searchQuery.value = query
        // A blank query such as "  " clears the results at once without starting a coroutine.
        if (query.isBlank()) { _searchResults.value = emptyList(); return }
        viewModelScope.launch {
            val all = _allConversations.value
            // Searches every loaded conversation regardless of the selected tab. The result is a
            // snapshot that is not recomputed when a later load runs. Name and snippet match
            // without case, while address matches with case; a null contactName counts as no match
            // because of the == true check.
            _searchResults.value = all.filter {
                (it.contactName?.contains(query, ignoreCase = true) == true) ||
                        it.address.contains(query) ||
                        it.snippet.contains(query, ignoreCase = true)
            }
        }
    }
}
