/*
 * Tests the template flow that starts at MainCategoriesActivity: the preview rows, the category
 * buttons, the two chooser screens with their premium badges, and DeciderActivity's create button.
 * Most tests start the app, open a screen, and click laid-out RecyclerView items or buttons. They
 * then check the next started intent's class and extras together with fields of the newest stored
 * profile.
 */
package com.evvivik.weddingcardmaker

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TemplatesTest : AppTest() {

    private fun categories(): MainCategoriesActivity {
        startApp()
        return launch(MainCategoriesActivity::class.java)
    }

    @Test
    fun categoriesShowFivePreviewsInEachRowAndOpenTheTappedTemplate() {
        val screen = categories()
        val anniversaries = layOut(screen.findViewById(R.id.weddinganniversaryrecyclerview))
        val invitations = layOut(screen.findViewById(R.id.weddinginvitationrecyclerview))
        assertEquals(5, anniversaries.size)
        assertEquals(5, invitations.size)

        invitations[2].performClick()
        val decider = shadowOf(screen).nextStartedActivity
        assertEquals(DeciderActivity::class.java.name, decider.component!!.className)
        // The item at index 2 maps to template number 3, so both the file name and the screenshot
        // uri carry 3.
        assertEquals("weddinginvitation3.json", decider.getStringExtra("filename"))
        assertEquals("file:///android_asset/screenshots/weddinginvitation/weddinginvitation3.webp",
            decider.getStringExtra("logourl"))
        // Opening both paths from the assets proves the extras name real files; the logo url
        // becomes an asset path once the android_asset uri prefix is dropped.
        app.assets.open(decider.getStringExtra("filename")!!).close()
        app.assets.open(decider.getStringExtra("logourl")!!.removePrefix("file:///android_asset/")).close()
    }

    @Test
    fun categoryButtonsOpenTheirChooserAndStoreTheCategory() {
        val screen = categories()
        screen.findViewById<Button>(R.id.weddinganniversarybutton).performClick()
        val anniversary = shadowOf(screen).nextStartedActivity
        assertEquals(TemplateChooserActivity::class.java.name, anniversary.component!!.className)
        assertEquals("weddinganniversary", anniversary.getStringExtra("category"))
        // A category button click also stores its category name in the newest profile's filename
        // field.
        assertEquals("weddinganniversary", newestProfile().filename)

        screen.findViewById<Button>(R.id.weddinginvitationbutton).performClick()
        assertEquals(TemplatePortraitChooserActivity::class.java.name, startedClass(screen))
        assertEquals("weddinginvitation", newestProfile().filename)
    }

    /** Opens a chooser through its category button and returns the chooser and its laid-out items. */
    private fun chooser(button: Int): Pair<android.app.Activity, List<View>> {
        val screen = categories()
        screen.findViewById<Button>(button).performClick()
        val chooser = next<android.app.Activity>(screen)
        return chooser to layOut(chooser.findViewById<RecyclerView>(R.id.recyclerview))
    }

    /**
     * Returns the template numbers of items showing the premium icon, pairing item i with entry i
     * of the string array, which must have as many entries as there are items. The anniversary
     * test expects this to be listOf("6").
     */
    private fun badged(chooser: android.app.Activity, items: List<View>, array: Int): List<String> {
        val numbers = chooser.resources.getStringArray(array)
        assertEquals(numbers.size, items.size)
        return items.indices.filter { items[it].findViewById<View>(R.id.premiumicon).visibility == View.VISIBLE }
            .map { numbers[it] }
    }

    @Test
    fun anniversaryChooserBadgesPremiumTemplatesAndOpensTheRightScreen() {
        val (chooser, items) = chooser(R.id.weddinganniversarybutton)
        assertEquals(listOf("6"), badged(chooser, items, R.array.weddinganniversary_templates))

        // Clicking items[5] is expected to open the premium screen instead of DeciderActivity,
        // while items[0] opens DeciderActivity with the first template and stores 1 as
        // templatenumber.
        items[5].performClick()
        assertEquals(TemplatePremiumActivity::class.java.name, startedClass(chooser))
        items[0].performClick()
        val decider = shadowOf(chooser).nextStartedActivity
        assertEquals(DeciderActivity::class.java.name, decider.component!!.className)
        assertEquals("weddinganniversary1.json", decider.getStringExtra("filename"))
        assertEquals(1, newestProfile().templatenumber)
    }

    @Test
    fun invitationChooserBadgesPremiumTemplatesAndOpensTheRightScreen() {
        val (chooser, items) = chooser(R.id.weddinginvitationbutton)
        assertEquals(listOf("8"), badged(chooser, items, R.array.weddinginvitation_templates))

        items[5].performClick()
        assertEquals(TemplatePortraitPremiumActivity::class.java.name, startedClass(chooser))
        items[1].performClick()
        assertEquals("weddinginvitation2.json", shadowOf(chooser).nextStartedActivity.getStringExtra("filename"))
    }

    @Test
    fun createPutsTheNamesInAndOpensTheEditorTheMarkerNames() {
        // Each case is a preview row, an item index and the editor expected after create.
        // Anniversary items 0 and 1 lead to different editors, so the editor depends on the
        // template and not only on the category.
        val cases = listOf(
            Triple(R.id.weddinganniversaryrecyclerview, 0, ContentOrientationActivity::class.java),
            Triple(R.id.weddinganniversaryrecyclerview, 1, ContentLandscapeActivity::class.java),
            Triple(R.id.weddinginvitationrecyclerview, 0, ContentPortraitActivity::class.java)
        )
        startApp()
        // Names are saved once before the loop so that every create can be checked for them in
        // cardjson.
        newestProfile().apply { bridename = "Anna"; groomname = "Ben" }.save()
        for ((row, position, editor) in cases) {
            val screen = launch(MainCategoriesActivity::class.java)
            layOut(screen.findViewById(row))[position].performClick()
            val decider = next<DeciderActivity>(screen)
            decider.findViewById<Button>(R.id.createbutton).performClick()

            assertEquals(editor.name, startedClass(decider))
            val card = newestProfile().cardjson
            // After create, cardjson must contain both saved names and none of the three listed
            // strings.
            assertTrue(card.contains("Anna") && card.contains("Ben"))
            assertFalse(card.contains("Hazel") || card.contains("Graham") || card.contains("XappyX"))
        }
    }

    @Test
    fun createWithAnUnreadableTemplateKeepsTheCardAndOpensThePortraitEditor() {
        startApp()
        // A known cardjson is stored first to show that a template file missing from the assets
        // leaves it untouched while the portrait editor still opens.
        newestProfile().apply { cardjson = "{\"objects\":[]}" }.save()
        val intent = android.content.Intent().putExtra("filename", "missing.json")
        val decider = launch(DeciderActivity::class.java, intent)
        decider.findViewById<Button>(R.id.createbutton).performClick()
        assertEquals(ContentPortraitActivity::class.java.name, startedClass(decider))
        assertEquals("{\"objects\":[]}", newestProfile().cardjson)
    }
}
