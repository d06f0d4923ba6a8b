/*
 * Drives the card editors the way a user reaches them. It goes from the home screen through the
 * category grid and the decider to a new-card editor, then through save, the saved-cards grid and
 * a saved editor, and on to exports and the Downloads screen. Each screen is built from the intent
 * the previous one started. The page's bridge methods are called directly in place of the page's
 * own scripts. Files are checked in filesDir, and dialogs are answered through Robolectric's
 * shadows.
 */
package com.evvivik.weddingcardmaker

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.Locale

class EditorTest : AppTest() {

    /** Picks the template at [position] of a category row and creates the card, as a user does. */
    private fun newCard(row: Int, position: Int): ContentOrientationActivity {
        startApp()
        // startApp creates the profile row. The names are set on that newest row before any later
        // screen is built, so screens that read the newest profile see them.
        newestProfile().apply { bridename = "Anna"; groomname = "Ben" }.save()
        val categories = launch(MainCategoriesActivity::class.java)
        // layOut binds every item of the row, so position indexes the row's templates in adapter
        // order. Position 1 of the anniversary row leads to the landscape editor in the export
        // test.
        layOut(categories.findViewById(row))[position].performClick()
        val decider = next<DeciderActivity>(categories)
        decider.findViewById<Button>(R.id.createbutton).performClick()
        return next(decider)
    }

    private fun page(activity: Activity): ShadowWebView = shadowOf(activity.findViewById<WebView>(R.id.webview))

    /**
     * The page's "Android" JavaScript interface. Calling its methods stands in for the calls the
     * page's scripts would make.
     */
    private fun newCardPage(activity: Activity) = page(activity).getJavascriptInterface("Android") as ContentOrientationActivity.WebAppInterface

    private fun downloads(): List<File> = File(app.filesDir, "Downloads").listFiles()?.toList() ?: emptyList()

    /** Answers the card-name dialog with [name], or checks its prefilled name when [name] is null. */
    private fun nameDialog(name: String?, prefilled: String? = null) {
        // Takes the most recent alert dialog, so it must run right after the action that showed
        // the name dialog. The dialog's custom view is expected to be the EditText.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val field = shadowOf(dialog).view as EditText
        if (prefilled != null) assertEquals(prefilled, field.text.toString())
        if (name != null) field.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Back asks first; yes returns home. */
    private fun confirmBack(editor: androidx.activity.ComponentActivity) {
        editor.onBackPressedDispatcher.onBackPressed()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertTrue(!editor.isFinishing)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, startedClass(editor))
        assertTrue(editor.isFinishing)
    }

    /** Opens the saved card [name] from the saved-cards grid. */
    private fun openSavedCard(name: String): androidx.activity.ComponentActivity {
        val saved = launch(SavedCardsActivity::class.java)
        // single() asserts that the grid holds exactly one card, so each test that uses this
        // helper saves only one.
        val item = layOut(saved.findViewById(R.id.recycler_view)).single()
        assertEquals(name, item.findViewById<TextView>(R.id.savedcardname).text.toString())
        item.performClick()
        val editor = next<androidx.activity.ComponentActivity>(saved)
        assertEquals(name, editor.intent.getStringExtra("jsonfilename"))
        return editor
    }

    @Test
    fun anniversaryCardIsEditedSavedListedAndReopenedInTheOrientationSavedEditor() {
        val editor = newCard(R.id.weddinganniversaryrecyclerview, 0)
        assertEquals("file:///android_asset/indexorientation.html?lang=" + Locale.getDefault().language,
            page(editor).lastLoadedUrl)
        val card = newCardPage(editor).getlogojson()!!
        // The new-card page receives the card JSON stored on the newest profile, unchanged.
        assertEquals(newestProfile().cardjson, card)

        newCardPage(editor).saveall(card, pngBase64())
        nameDialog("Our card")
        // The name typed in the dialog becomes the file base name: the JSON text and a PNG of that
        // name land in SavedJSON. The PNG keeps the 40-pixel width of pngBase64's default 40 by 30
        // image.
        assertEquals(card, File(app.filesDir, "SavedJSON/Our card.json").readText())
        assertEquals(40, BitmapFactory.decodeFile(File(app.filesDir, "SavedJSON/Our card.png").path).width)
        assertEquals(app.getString(R.string.card_save_success), ShadowToast.getTextOfLatestToast())

        val saved = openSavedCard("Our card") as ContentOrientationSavedActivity
        assertTrue(page(saved).lastLoadedUrl.startsWith("file:///android_asset/indexorientationsaved.html"))
        val bridge = page(saved).getJavascriptInterface("Android") as ContentOrientationSavedActivity.WebAppInterface
        assertEquals(card, bridge.loadJSONFromFolder())
        bridge.saveall(card, pngBase64())
        // Saving again from the saved editor shows the dialog with the card's current name already
        // filled in, and it is confirmed as is.
        nameDialog(null, prefilled = "Our card")

        bridge.PDFDownloader(pngBase64())
        assertEquals(listOf("pdf"), downloads().map { it.extension })
        confirmBack(launch(ContentOrientationSavedActivity::class.java, Intent().putExtra("jsonfilename", "Our card")))
    }

    @Test
    fun invitationCardIsSavedListedAndReopenedInThePortraitSavedEditor() {
        val editor = newCard(R.id.weddinginvitationrecyclerview, 0)
        assertTrue(editor is ContentPortraitActivity)
        newCardPage(editor).saveall(newCardPage(editor).getlogojson(), pngBase64())
        nameDialog("Invite")

        val saved = openSavedCard("Invite") as ContentPortraitSavedActivity
        assertTrue(page(saved).lastLoadedUrl.startsWith("file:///android_asset/indexportraitsaved.html"))
        val bridge = page(saved).getJavascriptInterface("Android") as ContentPortraitSavedActivity.WebAppInterface
        // The portrait saved editor loads JSON equal to the newest profile's savedjson field.
        assertEquals(newestProfile().savedjson, bridge.loadJSONFromFolder())
        bridge.saveall(bridge.loadJSONFromFolder(), pngBase64())
        nameDialog(null, prefilled = "Invite")

        bridge.PDFDownloader(pngBase64())
        assertEquals(listOf("pdf"), downloads().map { it.extension })
        confirmBack(launch(ContentPortraitSavedActivity::class.java, Intent().putExtra("jsonfilename", "Invite")))
    }

    @Test
    fun savedEditorsReadOnlyCardsInsideSavedJSON() {
        startApp()
        File(app.filesDir, "outside.json").writeText("{}")
        // "../outside" would resolve to filesDir/outside.json, which exists. Both saved editors
        // must return null rather than read a file outside SavedJSON.
        val outside = Intent().putExtra("jsonfilename", "../outside")
        val orientation = launch(ContentOrientationSavedActivity::class.java, outside)
        assertNull((page(orientation).getJavascriptInterface("Android") as ContentOrientationSavedActivity.WebAppInterface).loadJSONFromFolder())
        val portrait = launch(ContentPortraitSavedActivity::class.java, outside)
        assertNull((page(portrait).getJavascriptInterface("Android") as ContentPortraitSavedActivity.WebAppInterface).loadJSONFromFolder())
    }

    @Test
    fun exportsLandInDownloadsWhichListsThemNewestFirstAndSharesOne() {
        val editor = newCard(R.id.weddinganniversaryrecyclerview, 1)
        assertTrue(editor is ContentLandscapeActivity)
        // The first export is a PDF, before anything has made the Downloads folder.
        newCardPage(editor).PDFDownloader(pngBase64())
        // After a PDF export, the new-card editor opens the Downloads screen and finishes itself.
        assertEquals(DownloadsActivity::class.java.name, startedClass(editor))
        assertTrue(editor.isFinishing)
        val pdf = downloads().single()
        // Checks the file header, the first four characters of a PDF.
        assertEquals("%PDF", pdf.readText().take(4))

        newCardPage(editor).savePNG(pngBase64(), "1")
        newCardPage(editor).saveJPEG(pngBase64())
        val png = downloads().single { it.extension == "png" }
        val jpeg = downloads().single { it.extension == "jpeg" }
        assertEquals(40, BitmapFactory.decodeFile(jpeg.path).width)
        val now = System.currentTimeMillis()
        // Files written at about the same moment can share a modification time. Setting the times
        // one second apart fixes the newest-first order as jpeg, then png, then pdf.
        pdf.setLastModified(now - 2000)
        png.setLastModified(now - 1000)
        jpeg.setLastModified(now)

        val screen = launch(DownloadsActivity::class.java)
        val items = layOut(screen.findViewById(R.id.recycler_view))
        assertEquals(listOf(jpeg.name, png.name, pdf.name), items.map { it.findViewById<TextView>(R.id.savedcardname).text.toString() })
        // The PDF, third in that order, shows only its name, with the preview hidden.
        assertEquals(View.GONE, items[2].findViewById<ImageView>(R.id.savedcardimage).visibility)

        items[2].performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared uri goes through the app's FileProvider authority, under the path the
        // provider maps to the Downloads folder, and keeps the file name.
        assertEquals("content://com.evvivik.weddingcardmaker.fileprovider/downloads/" + pdf.name, uri.toString())
    }

    @Test
    fun addPhotoCopiesTheCroppedImageAndPlacesItOnTheCanvas() {
        val editor = newCard(R.id.weddinganniversaryrecyclerview, 0)
        val web = editor.findViewById<WebView>(R.id.webview)
        // Calls the editor's file-chooser hook as the WebView would when the page asks for an
        // image. The callback passed here is empty, so the test checks the result through files
        // and scripts.
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, { }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        pickAndCrop(editor)

        // The cropped image is copied to Photos/photo1.png in filesDir, and a script tells the
        // page to load it from a file url.
        assertEquals(40, BitmapFactory.decodeFile(File(app.filesDir, "Photos/photo1.png").path).width)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("fabric.Image.fromURL('file:"))
        confirmBack(editor)
    }

    @Test
    fun emptyScreensShowTheirTextAndSavedCardsLeadsToTheProfile() {
        startApp()
        val downloads = launch(DownloadsActivity::class.java)
        assertEquals(View.VISIBLE, downloads.findViewById<TextView>(R.id.empty).visibility)

        val saved = launch(SavedCardsActivity::class.java)
        assertEquals(View.VISIBLE, saved.findViewById<TextView>(R.id.empty).visibility)
        saved.findViewById<FloatingActionButton>(R.id.fabadd).performClick()
        assertEquals(SavedProfileActivity::class.java.name, startedClass(saved))

        // No interstitial is ready here, so back just closes the screen.
        val again = launch(SavedCardsActivity::class.java)
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.isFinishing)
    }
}
