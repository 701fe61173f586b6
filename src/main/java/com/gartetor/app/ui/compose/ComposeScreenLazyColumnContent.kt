package com.gartetor.app.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class ComposeScreenLazyColumnContent(
    private val filteredContacts: List<ContactEntry>,
    private val onContactSelected: (String) -> Unit,
) : Function1<LazyListScope, Unit> {

    override fun invoke(lazyColumn: LazyListScope) {
        // Keys must be unique within filteredContacts; stable keys keep item state across filter
        // changes.
        lazyColumn.items(
            items = filteredContacts,
            key = contactKey
        ) { contact ->
            ListItem(
                headlineContent = { contactHeadline(contact) },
                supportingContent = { contactSupporting(contact) },
                leadingContent = { contactLeading(contact) },
                modifier = Modifier.clickable(onClick = remember(contact, onContactSelected) {
                    // Remembered per contact and callback so recomposition reuses one click
                    // lambda.
                    contactClick(onContactSelected, contact)
                })
            )
        }
    }
}
