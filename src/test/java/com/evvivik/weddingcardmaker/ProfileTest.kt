/*
 * Tests the two profile screens. SavedProfileActivity is reached through the main screen's create
 * card and stores bride and groom names plus a cropped photo in the newest profile.
 * ProfileActivity inserts a new blank row when launched and edits that row. A photo is added by
 * clicking addlayout and running pickAndCrop, and the checks read back the newest profile and the
 * files under filesDir/Photos.
 */
package com.evvivik.weddingcardmaker

import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ProfileTest : AppTest() {

    @Test
    fun coupleProfileStoresNamesAndPhotoThenOpensCategories() {
        val main = startApp()
        main.findViewById<CardView>(R.id.createcard).performClick()
        val screen = next<SavedProfileActivity>(main)
        screen.findViewById<EditText>(R.id.bridename).setText("Anna")
        screen.findViewById<EditText>(R.id.groomname).setText("Ben")

        screen.findViewById<View>(R.id.addlayout).performClick()
        pickAndCrop(screen)
        // After one crop, exactly one non-empty file is expected in filesDir/Photos, and its file
        // uri is what the saved profile must hold as photo.
        val photos = File(app.filesDir, "Photos").listFiles()!!
        assertEquals(1, photos.size)
        assertTrue(photos[0].length() > 0)
        assertEquals(View.VISIBLE, screen.findViewById<ImageView>(R.id.delete).visibility)

        screen.findViewById<Button>(R.id.savebutton).performClick()
        assertEquals(MainCategoriesActivity::class.java.name, startedClass(screen))
        val saved = newestProfile()
        assertEquals("Anna", saved.bridename)
        assertEquals("Ben", saved.groomname)
        assertEquals(Uri.fromFile(photos[0]).toString(), saved.photo)

        // Opened again, the screen shows the newest profile; deleting the photo clears it.
        val again = launch(SavedProfileActivity::class.java)
        assertEquals("Anna", again.findViewById<EditText>(R.id.bridename).text.toString())
        // The add area stays hidden while a saved photo is shown; after delete, the screen is
        // expected to start SavedProfileActivity again.
        assertEquals(View.GONE, again.findViewById<View>(R.id.addlayout).visibility)
        again.findViewById<ImageView>(R.id.delete).performClick()
        assertEquals("", newestProfile().photo)
        assertEquals(SavedProfileActivity::class.java.name, startedClass(again))

        // A photo cropped and deleted before saving is not stored.
        val third = launch(SavedProfileActivity::class.java)
        third.findViewById<View>(R.id.addlayout).performClick()
        pickAndCrop(third)
        third.findViewById<ImageView>(R.id.delete).performClick()
        third.findViewById<Button>(R.id.savebutton).performClick()
        assertEquals("", newestProfile().photo)
    }

    @Test
    fun profileActivityWorksOnANewBlankRow() {
        startApp()
        val first = newestProfile().id

        val screen = launch(ProfileActivity::class.java)
        val row = newestProfile()
        // An id above the one present after startApp shows that launching ProfileActivity inserted
        // a new row rather than reusing the existing one.
        assertTrue(row.id > first)
        assertEquals("", row.bridename)

        screen.findViewById<EditText>(R.id.bridename).setText("Cara")
        screen.findViewById<EditText>(R.id.groomname).setText("Dev")
        screen.findViewById<View>(R.id.addlayout).performClick()
        pickAndCrop(screen)
        screen.findViewById<ImageView>(R.id.delete).performClick()
        screen.findViewById<Button>(R.id.savebutton).performClick()
        assertEquals(MainCategoriesActivity::class.java.name, startedClass(screen))
        // Saving must update that same row instead of inserting another, and the photo deleted
        // before saving leaves photo empty.
        assertEquals(row.id, newestProfile().id)
        assertEquals("Cara", newestProfile().bridename)
        assertEquals("Dev", newestProfile().groomname)
        assertEquals("", newestProfile().photo)
    }
}
