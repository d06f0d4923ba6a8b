/*
 * Hosts a WebView card editor for the newest saved Profile and connects the page's JavaScript to
 * file storage. onCreate loads that Profile, shows a banner ad unless the profile's nilavaram is
 * "kaasu", registers the "Android" bridge and a file chooser, then opens the bundled orientation
 * page. An image the page asks for goes through the picker, then the cropper in onActivityResult,
 * and the result is added to the page's fabric canvas. Bridge calls export the canvas as PNG, JPEG
 * or PDF into the app's private Downloads folder and then open DownloadsActivity. They can also
 * save the template JSON plus a preview under a name the user types. The profile and mWebView
 * fields are shared by the lifecycle methods, the bridge and the save helpers.
 */
package com.evvivik.weddingcardmaker

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("ControlFlowWithEmptyBody")
open class ContentOrientationActivity : AppCompatActivity() {
    /**
     * lateinit and only assigned when nilavaram is not "kaasu"; onDestroy repeats the same test,
     * so destroy is only called on a view that was set.
     */
    private lateinit var adView: MaxAdView
    private var mWebView: WebView? = null
    private var profile: Profile? = null
    /**
     * Replaced on every file-chooser request from the page.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var jsonvalue : String? = null

    /**
     * Tells the picker result apart from the cropper's result in onActivityResult.
     */
    val SELECT_IMAGE_CODE = 4421

    companion object {
        var sWebView: WebView? = null

        /**
         * A null url also throws, through the second !!.
         */
        fun loadUrl(url: String?) {
            sWebView!!.loadUrl(url!!)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        val spinner = ProgressBar(this)
        // Sorting by id descending and taking one row gives the newest Profile. For example, ids
        // 3, 7 and 12 give maxid 12. The code assumes at least one row exists.
        val maxid = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>().id
        // Fetches the row with that id again, so profile is the newest Profile for the whole
        // session.
        profile = Select()
            .from(Profile::class.java)
            .where("id = ?", maxid)
            .executeSingle<Profile>()

        mWebView = findViewById(R.id.webview)

        // A null profile also loads the ad, because null is not equal to "kaasu".
        if (profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }
        // Static handle so the companion's loadUrl can drive this WebView until onDestroy clears it.
        // That call throws if no live instance has reached this line.
        sWebView = mWebView
        setUpWebViewDefaults(mWebView)

        // Replaces the default back action with a confirmation. Yes opens MainActivity and
        // finishes this editor. No only dismisses the dialog, so the editor stays.
        onBackPressedDispatcher.addCallback(this) {
            AlertDialog.Builder(this@ContentOrientationActivity)
                .setTitle(R.string.contentalerttitle)
                .setMessage(R.string.contentalertmessage)
                .setPositiveButton(R.string.yes) { _, _ ->
                    startActivity(Intent(this@ContentOrientationActivity, MainActivity::class.java))
                    finish()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }

        // The page reaches WebAppInterface as window.Android. Only methods marked
        // @JavascriptInterface are callable, and WebView calls them on its own background thread,
        // not the UI thread.
        mWebView?.addJavascriptInterface(WebAppInterface(this), "Android")

        mWebView?.webChromeClient = object : WebChromeClient() {
            fun onPageFinished(view: WebView?, url: String?) {
                mWebView?.loadUrl("javascript:myJavaScriptFunc('"+ jsonvalue +"')")
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                mFilePathCallback = filePathCallback

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.type = "image/*"

                val intentPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intentPhoto.type = "image/*"

                val intentArray = arrayOf(intentPhoto)


                val chooserIntent = Intent.createChooser(contentSelectionIntent,
                    resources.getString(R.string.chooseimage))
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                // The chosen image returns through onActivityResult with SELECT_IMAGE_CODE, which
                // starts the crop step.
                startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }

        }


        // Loads the page only when nothing is loaded yet. The device language is passed as a query
        // value, so a device set to "ta" loads indexorientation.html?lang=ta.
        if (mWebView?.url == null) {
            mWebView?.loadUrl("file:///android_asset/indexorientation.html?lang=" + Locale.getDefault().language)


        }
    }

    /**
     * Puts the sticky immersive flags back each time the window regains focus. Showing the system
     * bars or a dialog can clear them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Turns on JavaScript and file access, including cross-origin access from file URLs, so the
     * asset page can load other local files such as the cropped image URI.
     */
    private fun setUpWebViewDefaults(webView: WebView?) {
        val settings = webView!!.settings

        // Enable Javascript
        @Suppress("SetJavaScriptEnabled") settings.javaScriptEnabled = true

        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.allowFileAccess = true

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView!!.setWebViewClient(WebViewClient())
    }

    /**
     * Works in two stages. A picker result starts the cropper with PNG output and rotation
     * allowed. The cropper's result is copied to local storage and inserted into the page. Results
     * that are not RESULT_OK, such as a cancelled pick or crop, are ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                CropImage.activity(data!!.data)
                    .setGuidelines(CropImageView.Guidelines.ON) //Adjust as needed
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                val resultUri = result.uri
                val myDir = File(filesDir, "Photos")
                Log.e("myfilename", myDir.toString())

                myDir.mkdirs()
                // The name is fixed, so each crop overwrites the previous photo1.png.
                val file = File(myDir, "photo1.png")
                savePhoto(file, resultUri)
                Log.e("myfilelocation", resultUri.toString())
                // The page loads the cropper's own URI, not the copy in Photos. In fabric the two
                // scale calls are uniform, so the last one decides the size: a 400x200 crop ends
                // up 100x50 at position (50, 50). The page's save() is then called, and the result
                // callback is empty.
                mWebView!!.evaluateJavascript("""
    fabric.Image.fromURL('$resultUri', function(myImg) {
    myImg.set({ left: 50, top: 50});
    myImg.scaleToHeight(100);
    myImg.scaleToWidth(100);
    canvas.add(myImg); 
    canvas.renderAll();
    save();
    });
    """.trimIndent()) {
                }
            }
        }
    }


    /**
     * Declared inner so the bridge methods can read this activity's profile and call its save
     * helpers. mContext is the activity itself.
     */
    inner class WebAppInterface(var mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()

        }
        @JavascriptInterface
        fun getlogojson(): String? {
            // These getters return fields of the newest Profile row; a null profile throws through
            // !!.
            return this@ContentOrientationActivity.profile!!.cardjson
        }
        @JavascriptInterface
        fun getlogosrc(): String? {
            return this@ContentOrientationActivity.profile!!.photo
        }
        @JavascriptInterface
        fun gettemplatenumber(): Int {
            return this@ContentOrientationActivity.profile!!.templatenumber
        }
        @JavascriptInterface
        fun savePNG(imageString: String?, myfilesize: String) {
            // Malformed input throws here, before the try. Undecodable image bytes give a null
            // bitmap, which fails inside the try and is only printed.
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // Date and time, e.g. 16122026_143005 gives prefix16122026_143005.png. Two saves in the
            // same second overwrite each other.
            val date = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
            val filename = getString(R.string.filenameprefix) + date + ".png"
            // Downloads under internal storage is the same folder that saveJPEG and DownloadPDF
            // write into.
            val myDir = File(filesDir, "Downloads")
            myDir.mkdirs()
            val file = File(myDir, filename)
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                // Write failures are only printed; the method still goes on to open
                // DownloadsActivity.
                e.printStackTrace()
            }
            // Runs whether or not the file was written, and this editor closes.
            val intent = Intent(this@ContentOrientationActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        @JavascriptInterface
        fun saveJPEG(imageString: String?) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            val date = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date())
            val filename = getString(R.string.filenameprefix) + date + ".jpeg"
            val myDir = File(filesDir, "Downloads")
            myDir.mkdirs()
            val file = File(myDir, filename)
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val intent = Intent(this@ContentOrientationActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        @JavascriptInterface
        fun saveall(templatedata: String?, screenshot : String?) {
            // The template JSON is stored in the profile and persisted before the dialog appears.
            // Cancelling still keeps that save, but no named files are written.
            profile!!.savedjson = templatedata!!
            profile!!.save()
            val editText = EditText(this@ContentOrientationActivity)
            editText.setText(R.string.cardnamedefault)
            AlertDialog.Builder(this@ContentOrientationActivity)
                .setTitle(R.string.entercardname)
                .setView(editText)
                .setPositiveButton(R.string.okay) { _, _ ->
                    //User clicked OK button
                    val sceneNameValue = editText.text.toString()
                    // Both files use the typed name, so "MyCard" gives SavedJSON/MyCard.json and
                    // SavedJSON/MyCard.png. Reusing a name overwrites both files.
                    saveJSON(sceneNameValue)
                    saveScreenshot(screenshot, sceneNameValue)
                }
                .setNegativeButton(R.string.cancel, null)
                .create().show()

        }

        @JavascriptInterface
        fun PDFDownloader(imageString: String?) {
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            val myDir = File(filesDir, "Temp")
            myDir.mkdirs()
            val file = File(myDir, "downloadtemp.png")
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            DownloadPDF()
            val intent = Intent(this@ContentOrientationActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Builds a one-page PDF whose page size equals the bitmap's pixel size, so a 1080x1920 image
     * gives a 1080x1920 page drawn at (0, 0). If the temp PNG is missing or unreadable, decodeFile
     * returns null and reading the width throws.
     */
    fun DownloadPDF() {
        val bitmap =
            BitmapFactory.decodeFile(filesDir.toString() + "/Temp/downloadtemp.png") // Previously created bitmap as png...
        val document = PdfDocument() // The new PDF document
        val pageInfo =
            PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create() // PDF Page (width, height, pagenumber(starts at 1, not 0))
        val page = document.startPage(pageInfo) // Create page out of pageInfo
        page.canvas.drawBitmap(bitmap, 0f, 0f, null) // Draw everything in the canvas onto the PDF
        document.finishPage(page) // Finish this page
        // Includes the date, like the PNG/JPEG names, so PDFs from different days don't collide.
        val date = SimpleDateFormat("ddMMyyyy_HHmmss").format(Date()) // Get current date and time and convert to String
        val pdfName = getString(R.string.filenameprefix) + date + ".pdf" // The name of your new PDF file
        val directoryPath = filesDir.toString() + "/Downloads" // Directory for PDF to be saved
        File(directoryPath).mkdirs()
        try {
            // use closes the stream even when writeTo throws.
            FileOutputStream("$directoryPath/$pdfName").use { document.writeTo(it) } // Get the file directory and save the file
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Runs after the write whether it succeeded or failed, and releases the document's
        // resources.
        document.close()
    }

    /**
     * Copies the content URI's bytes into the file in 100 KiB chunks. FileOutputStream truncates
     * an existing file, so an old photo is fully replaced.
     */
    private fun savePhoto(file: File, imageUri: Uri) {
        try {

            val `in`: InputStream? = this.contentResolver.openInputStream(imageUri)
            if (!file.exists()) {
                file.createNewFile()
            }
            val out: OutputStream = FileOutputStream(file)
            val buffer = ByteArray(1024 * 100)
            var bytesRead: Int
            while (`in`!!.read(buffer).also { bytesRead = it } != -1) {
                // The loop ends when read returns -1, so bytesRead is never negative at this
                // point.
                out.write(buffer, 0, bytesRead.coerceAtLeast(0))
            }
            `in`!!.close()
            out.close()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the profile's savedjson as text to SavedJSON/<filename>.json. createNewFile does
     * nothing if the file already exists, and the stream then truncates it.
     */
    fun saveJSON (filename : String) {
        val myDir = File(filesDir, "SavedJSON")
        if (!myDir.exists()) {
            myDir.mkdirs()
        }
        val file = File(myDir, "$filename.json" )
        try {
            file.createNewFile()
            val outputStream = FileOutputStream(file)
            val outputStreamWriter = OutputStreamWriter(outputStream)
            // Depends on saveall having set savedjson just before; the writer uses the platform
            // default charset.
            outputStreamWriter.append(profile!!.savedjson)
            outputStreamWriter.close()
            outputStream.flush()
            outputStream.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }
    }

    /**
     * Saves the page's base64 preview next to the JSON with the same base name. The success toast
     * appears only after the file is written.
     */
    fun saveScreenshot(imageString: String?, filename : String) {
        val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        val myfilename = "$filename.png"
        val myDir = File(filesDir, "SavedJSON")
        myDir.mkdirs()
        val file = File(myDir, myfilename)
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            Toast.makeText(this,R.string.card_save_success, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the static handle only if it still points to this instance's view. An older
        // instance destroyed later therefore leaves a newer instance's WebView in place.
        if (sWebView === mWebView) sWebView = null
        if (profile?.nilavaram != "kaasu") {
            adView.destroy()
        }
    }
}
