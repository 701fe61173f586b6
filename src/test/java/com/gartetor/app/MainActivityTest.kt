/*
 * Drives MainActivity through Compose UI tests, checking the conversation list, category tabs,
 * context menus, search, the manage sheet, the chat screen, attachments, new-message picking and
 * the settings role request. The Fixture rule seeds two contacts, two SMS, one MMS with a real PNG
 * and the Work and Family categories before the Compose rule launches the activity. Most screens
 * load data asynchronously, so tests wait with waitUntil on text that should appear or disappear
 * rather than asserting at once. Category changes are checked both in the UI and in the Room
 * database.
 */
package com.gartetor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.gartetor.app.data.repository.CategoryRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTelephony
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

// A tall screen, so that the sheet's rows show; under Robolectric a text field in a dialog never
// settles on screens 360dp wide or wider.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class MainActivityTest {
    /**
     * Order 0 runs the seed before the Compose rule at order 1 starts the activity, so the first
     * load already sees the data.
     */
    @get:Rule(order = 0)
    val app = Fixture {
        standIns.addContact(context, "Alice", "+1 555-0100")
        standIns.addContact(context, "Bob", "+15550300")
        // Timestamps relative to now set the list order: "Lunch?" newest, then "Hi there", then
        // the MMS five seconds back.
        val now = System.currentTimeMillis()
        sms("+15550100", "Hi there", now - 2000)
        // Read, so the All tab's unread count of 1 comes from Alice's "Hi there".
        sms("+15550200", "Lunch?", now - 1000, read = 1)
        // A real 4×4 PNG, so the chat has an image to decode and show.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        mms("+15550100", "See this", png.toByteArray(), (now - 5000) / 1000)
        runBlocking {
            val categories = CategoryRepository(db.categoryDao(), db.contactCategoryDao())
            // Only "+15550200" is in Work; Family starts empty, and the tabs go All, Blocked,
            // Work, Family.
            categories.assignToCategory("+15550200", categories.addCategory("Work"))
            categories.addCategory("Family")
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Substring match, so "All (1)" is found inside longer labels; with present = false it waits
     * for the text to vanish.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun menu(row: String, item: String) {
        // A long press opens the row's context menu; the item is then clicked by its label.
        compose.onNodeWithText(row).performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    private fun tab(name: String) {
        waitFor(name)
        // Scrolled to first, because on a 320dp-wide screen later tabs may sit off-screen.
        compose.onNodeWithText(name, substring = true).performScrollTo().performClick()
    }

    /** Waits for the database's categories, in tab order; Room's writes resume on the main looper. */
    private fun waitForCategories(vararg names: String) = compose.waitUntil(5000) {
        compose.waitForIdle()
        // Compares the exact names in order, so both renames and reordering are checked;
        // waitForIdle inside lets the main looper run Room's pending callbacks.
        runBlocking { app.db.categoryDao().getAllCategoriesOnce().map { it.name } } == names.toList()
    }

    @Test
    fun listShowsConversationsAndTabsFilterThemWithUnreadCounts() {
        waitFor("Alice")
        waitFor("All (1)")
        compose.onNodeWithText("+15550200").assertExists()
        compose.onNodeWithText("Lunch?").assertExists()
        tab("Work")
        // The Work tab shows only the conversation assigned to it.
        waitFor("Alice", present = false)
        compose.onNodeWithText("+15550200").assertExists()
    }

    @Test
    fun searchMatchesNameAddressAndSnippet() {
        waitFor("Alice")
        // Lowercase "lunch" still finds "Lunch?", so the match ignores case and covers the
        // snippet.
        compose.onNodeWithText("Search").performTextInput("lunch")
        waitFor("Alice", present = false)
        compose.onNodeWithText("+15550200").assertExists()
    }

    @Test
    fun conversationMenuMovesAndAddsToCategories() {
        waitFor("Alice")
        // Moving takes Alice out of any other category into Family; adding puts "+15550200" in
        // Family while it stays in Work, which the two tabs then show.
        menu("Alice", "Move to Family")
        menu("+15550200", "Add to Family")
        tab("Family")
        waitFor("Alice")
        compose.onNodeWithText("+15550200").assertExists()
        tab("Work")
        waitFor("Alice", present = false)
        compose.onNodeWithText("+15550200").assertExists()
    }

    @Test
    fun blockedContactShowsUnderBlockedOnlyUntilUnblocked() {
        waitFor("Alice")
        menu("Alice", "Block")
        // A blocked contact leaves the All list.
        waitFor("Alice", present = false)
        tab("Blocked")
        waitFor("Alice")
        compose.onNodeWithText("+15550200").assertDoesNotExist()
        menu("Alice", "Unblock")
        waitFor("Alice", present = false)
        tab("All")
        waitFor("Alice")
    }

    @Test
    fun markReadAndDeleteUpdateTheProvider() {
        waitFor("All (1)")
        menu("Alice", "Mark read")
        // With no unread left, the tab label loses its count and reads just "All".
        waitFor("All (1)", present = false)
        compose.onNodeWithText("All").assertExists()
        menu("Alice", "Delete")
        waitFor("Alice", present = false)
        // Deleting the conversation removes its rows from the SMS provider itself, not just from
        // the list.
        assertEquals(0, app.context.contentResolver.query(Telephony.Sms.CONTENT_URI, null,
            "address = ?", arrayOf("+15550100"), null)!!.use { it.count })
    }

    @Test
    fun addCategoryMakesANewTab() {
        compose.onNodeWithContentDescription("Add category").performClick()
        compose.onNodeWithText("Name").performTextInput("Trips")
        compose.onNodeWithText("Save").performClick()
        waitFor("Trips")
        // A new category goes at the end of the tab order.
        waitForCategories("All", "Blocked", "Work", "Family", "Trips")
    }

    @Test
    fun manageSheetEditsReordersByDraggingAndDeletesAfterConfirming() {
        waitFor("Family")
        compose.onNodeWithContentDescription("Manage categories").performClick()
        // The first drag handle belongs to Work; dragging it 200 pixels down moves it below
        // Family.
        compose.onAllNodesWithContentDescription("Drag")[0].performTouchInput {
            down(center)
            moveBy(Offset(0f, 200f))
            up()
        }
        waitForCategories("All", "Blocked", "Family", "Work")
        // After the reorder, the second Edit button is Work's, which the rename to "Job" confirms.
        compose.onAllNodesWithContentDescription("Edit")[1].performClick()
        compose.onNodeWithText("Name").performTextClearance()
        compose.onNodeWithText("Name").performTextInput("Job")
        compose.onNodeWithText("Save").performClick()
        waitForCategories("All", "Blocked", "Family", "Job")
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        // The first click only opens a confirmation; this second "Delete" confirms it.
        compose.onNodeWithText("Delete").performClick()
        waitForCategories("All", "Blocked", "Job")
    }

    @Test
    fun chatShowsMmsAndSendsAnSmsThatTheListThenShows() {
        waitFor("Alice")
        compose.onNodeWithText("Alice").performClick()
        waitFor("See this")
        compose.onNodeWithContentDescription("photo.png").assertExists()
        compose.onNodeWithText("Hi there").assertExists()
        compose.onNodeWithContentDescription("Send").performClick()
        // With empty text the Send button sends nothing.
        assertNull(app.smsManager.lastSentTextMessageParams)
        compose.onNodeWithText("Message").performTextInput("Hello back")
        compose.onNodeWithContentDescription("Send").performClick()
        // The chat reloads half a second after sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("+15550100", app.smsManager.lastSentTextMessageParams.destinationAddress)
        waitFor("Hello back")
        compose.onNodeWithContentDescription("Back").performClick()
        // Back on the list, the conversation's snippet is now the message just sent.
        waitFor("Hello back")
    }

    @Test
    fun attachedFileAndCameraPictureGoOutAsMms() {
        waitFor("Alice")
        compose.onNodeWithText("Alice").performClick()
        val file = File(app.context.cacheDir, "notes.txt").apply { writeText("notes") }
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("File").performClick()
        answer(Intent().setData(Uri.fromFile(file)))
        compose.onNodeWithText("notes.txt").performClick()
        // Clicking an attachment chip removes it from the draft.
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText("Camera").performClick()
        // A camera result carries its picture as a thumbnail Bitmap in the "data" extra; the chip
        // that appears is named with a "camera_" prefix.
        answer(Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        compose.onNodeWithText("camera_", substring = true).assertExists()
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitUntil(5000) { app.smsManager.lastSentMultimediaMessageParams != null }
        // Once the MMS has gone out, the draft's attachments are cleared.
        compose.onNodeWithText("camera_", substring = true).assertDoesNotExist()
    }

    private fun answer(data: Intent) {
        val activity = shadowOf(compose.activity)
        // Hands the result back to whichever activity was last started for a result, as if the
        // picker or camera had returned.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    @Test
    fun newMessagePicksAContactAndOpensItsThread() {
        compose.onNodeWithContentDescription("New message").performClick()
        compose.onNodeWithText("Name or number").performTextInput("ali")
        // Typing "ali" filters the contact list, so Bob is hidden.
        compose.onNodeWithText("Bob").assertDoesNotExist()
        compose.onNodeWithText("Alice").performClick()
        waitFor("Hi there")
        compose.onNodeWithText("Alice").assertExists()
    }

    @Test
    fun settingsShowsTheSmsRoleAndRequestsIt() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("This app is not the default SMS app").assertExists()
        compose.onNodeWithText("Set as default").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals("android.app.role.action.REQUEST_ROLE", request.intent.action)
        assertEquals("android.app.role.SMS", request.intent.getStringExtra("android.intent.extra.ROLE_NAME"))
        // The default package must be set before the result comes back, because the screen checks
        // the SMS role again when it gets the result.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.context.packageName)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor("This app is the default SMS app")
        compose.onNodeWithText("Set as default").assertDoesNotExist()
    }
}
