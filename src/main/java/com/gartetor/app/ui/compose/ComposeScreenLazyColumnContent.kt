/*
 * Renders the filtered contacts as lazy list rows showing name, number and an icon, and reports
 * the tapped row's number. The class serves as the LazyListScope content lambda: invoke adds one
 * row per contact, and the private helpers below build each row's parts.
 */
package com.gartetor.app.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ComposeScreenLazyColumnContent(
    private val filteredContacts: List<ContactEntry>,
    private val onContactSelected: (String) -> Unit,
) : Function1<LazyListScope, Unit> {

    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            items = filteredContacts,
            key = contactKey
        ) { contact ->
            ListItem(
                headlineContent = { contactHeadline(contact) },
                supportingContent = { contactSupporting(contact) },
                leadingContent = { contactLeading(contact) },
                modifier = Modifier.clickable(onClick = remember(contact, onContactSelected) {
                    // remember keeps one click lambda across recompositions until the contact or
                    // callback changes.
                    contactClick(onContactSelected, contact)
                })
            )
        }
    }
}

/**
 * Lazy list keys must be unique, so the list must not hold two entries with the same name and
 * number.
 */
private val contactKey: (ContactEntry) -> Any = { it.name to it.number }

@Composable
private fun contactHeadline(contact: ContactEntry) = Text(contact.name)

@Composable
private fun contactSupporting(contact: ContactEntry) = Text(contact.number)

@Composable
private fun contactLeading(contact: ContactEntry) = Icon(Icons.Default.AccountCircle, contentDescription = null)

/**
 * Builds the handler without calling it; only the number reaches the callback.
 */
private fun contactClick(onContactSelected: (String) -> Unit, contact: ContactEntry): () -> Unit =
    { onContactSelected(contact.number) }
