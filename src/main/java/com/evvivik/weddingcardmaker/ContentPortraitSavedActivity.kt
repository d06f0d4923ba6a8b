/*
 * Hosts a full-screen WebView card editor that loads a bundled HTML page and reopens a saved card
 * whose name arrives in the "jsonfilename" extra. The page calls back into Kotlin through
 * WebAppInterface, registered as "Android", to read the saved card JSON from filesDir/SavedJSON,
 * export the canvas as PNG, JPEG or PDF into filesDir/Downloads, or store the card JSON and a
 * preview PNG under a name the user types. Images picked through the page's file chooser go to the
 * picker, then the cropper, are copied into filesDir/Photos and are added to the canvas by
 * evaluated JavaScript. The Profile row with the highest id is loaded once in onCreate and shared
 * by the bridge methods and saveJSON. The companion holds the live WebView so loadUrl can reach it
 * between onCreate and onDestroy.
 */
package com.evvivik.weddingcardmaker

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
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
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ContentPortraitSavedActivity : AppCompatActivity() {
    private lateinit var adView: MaxAdView
    private var mWebView: WebView? = null
    private var profile: Profile? = null
    private var jsonvalue: String? = null
    /**
     * Saved card name without the ".json" extension; it builds the load path in loadJSONFromFolder
     * and is the default text in the save-name dialog.
     */
    private var receivedjson: String? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that tells the chooser's result apart from the cropper's in onActivityResult.
     */
    val SELECT_IMAGE_CODE = 4421

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content)

        val decorView = window.decorView
        // onWindowFocusChanged reapplies a fuller immersive flag set each time focus returns,
        // because these flags alone can be cleared by the system when the bars are revealed.
        val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        ProgressBar(this)

        receivedjson = intent.getStringExtra("jsonfilename")
        // The inner query finds the row with the highest id and the outer query loads that row by
        // that id.
        profile = Select().from(Profile::class.java).where("id = ?", Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id).executeSingle<Profile>()
        mWebView = findViewById(R.id.webview)

        // The banner is only shown when the profile is not marked "kaasu"
        if (!profile?.nilavaram.equals("kaasu")) {
            // adView is lateinit and is only set in this branch; onDestroy repeats the same test
            // before calling destroy, so both tests must stay identical. If profile is null, the
            // safe call yields null, equals returns false and the banner loads.
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }
        // Set before setup so the companion's loadUrl can reach this view; onDestroy clears it
        // again.
        sWebView = mWebView
        setUpWebViewDefaults(sWebView!!)
        // Registering this callback replaces the default back behaviour: Yes opens MainActivity
        // and finishes this screen, and No only closes the dialog, leaving the editor open.
        onBackPressedDispatcher.addCallback(this) {
            val builder = AlertDialog.Builder(this@ContentPortraitSavedActivity)
                .setTitle(R.string.contentalerttitle)
                .setMessage(R.string.contentalertmessage)

            val activity: Activity = this@ContentPortraitSavedActivity

            builder.setPositiveButton(R.string.yes,DialogInterface.OnClickListener { dialog, which ->
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            })

            builder.setNegativeButton(R.string.no, null)
            builder.show()
        }
        if (mWebView != null) {
            // Page scripts reach the bridge as window.Android and call its @JavascriptInterface
            // methods by name.
            mWebView!!.addJavascriptInterface(WebAppInterface(this), "Android")
        }

        if (mWebView != null) {

            mWebView!!.webChromeClient = object : WebChromeClient() {

                fun onPageFinished(view: WebView, url: String) {
                    if (mWebView != null) {
                        mWebView!!.loadUrl("javascript:myJavaScriptFunc('$jsonvalue')")
                    }
                }

                // The callback is stored, and the picked image comes back through onActivityResult
                // with SELECT_IMAGE_CODE instead of through that callback.
                override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {

                    mFilePathCallback = filePathCallback

                    val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                    contentSelectionIntent.type = "image/*"

                    val intentPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    intentPhoto.type = "image/*"
                    // The chooser wraps ACTION_GET_CONTENT filtered to images.
                    val chooserIntent = Intent.createChooser(contentSelectionIntent, resources.getString(R.string.chooseimage))

                    // Offer the gallery picker as an additional choice
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(intentPhoto))

                    this@ContentPortraitSavedActivity.startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)

                }
            }

        }

        // The page loads only when the WebView has no URL yet; the device language is passed as a
        // query value, for example "?lang=ta" on a Tamil locale.
        if (mWebView?.url == null) {

            if (mWebView != null) {
                mWebView!!.loadUrl("file:///android_asset/indexportraitsaved.html?lang=" + Locale.getDefault().language)
            }
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebViewDefaults(webView: WebView) {
        val settings = webView.settings

        // Enable Javascript
        settings.javaScriptEnabled = true

        // These let scripts in the page, itself loaded from a file URL, fetch other local file
        // URLs.
        settings.allowFileAccessFromFileURLs = true;
        settings.allowUniversalAccessFromFileURLs = true;
        settings.allowFileAccess = true

        // We set the WebViewClient to ensure links are consumed by the WebView rather
        // than passed to a browser if it can
        mWebView!!.webViewClient = WebViewClient()
    }


    /**
     * Two-step flow: the chooser result starts the cropper with PNG output, and the cropper's
     * result is copied and drawn on the canvas. Results other than RESULT_OK, including a
     * cancelled pick or crop, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_IMAGE_CODE) {

                CropImage.activity(intent!!.data)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                val result = CropImage.getActivityResult(intent)
                val uri = result.uri

                // The copy always goes to photo1.png, so each new crop replaces the previous copy;
                // the script below uses the cropper's own URI, not this copy.
                val myDir = File(this.filesDir,"Photos")
                Log.e("myfilename",myDir.toString())
                myDir.mkdirs()
                val photofile = File(myDir,"photo1.png")

                savePhoto(photofile,uri)
                Log.e("myfilelocation",uri.toString())
                // The image is placed at 50,50 on the page's fabric canvas; fabric scales
                // uniformly, so the later scaleToWidth decides the size, and a 400x200 crop ends
                // at 100x50. The page's save() then runs.
                mWebView!!.evaluateJavascript("""
    fabric.Image.fromURL('$uri', function(myImg) {
    myImg.set({ left: 50, top: 50});
    myImg.scaleToHeight(100);
    myImg.scaleToWidth(100);
    canvas.add(myImg); 
    canvas.renderAll();
    save();
    });
    """.trimIndent()) { }


            }

        }
    }

    /**
     * Inner class so each bridge method can reach the activity's profile, receivedjson and file
     * helpers.
     */
    inner class WebAppInterface
    /** Instantiate the interface and set the context  */
    constructor(var mContext: Context) {

        /** Show a toast from the web page  */
        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun getlogojson(): String? {
            // Returns the loaded profile's cardjson text unchanged.
            return profile!!.cardjson
        }

        @JavascriptInterface
        fun loadJSONFromFolder(): String? {
            // A receivedjson of null becomes the text "null" in the path, so it looks for
            // "null.json". The folder check returns null for names such as "../x" that resolve
            // outside SavedJSON, and a missing or unreadable file also returns null.
            var json: String? = null
            try {
                val file = File(this@ContentPortraitSavedActivity.filesDir.absolutePath + "/SavedJSON/" + receivedjson + ".json")
                if (!isInsideFolder(File(this@ContentPortraitSavedActivity.filesDir, "SavedJSON"), file)) {
                    return null
                }
                val stream = FileInputStream(file)

                // The buffer is sized from available() and filled by one read call.
                val size = stream.available()
                val buffer = ByteArray(size)
                stream.read(buffer)
                stream.close()
                json = String(buffer, charset("UTF-8"))

            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }

            return json
        }

        @JavascriptInterface
        fun savePNG(imageString: String?, myfilesize: String) {

            // myfilesize is not read; the quality 100 has no effect on PNG output, which is
            // lossless.
            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            // Date and time, so for example 16 Dec 2026 14:05:09 gives prefix + "16122026_140509".
            // Two saves in one second reuse the name and replace the earlier file.
            val outputDateFormat = SimpleDateFormat("ddMMyyyy_HHmmss")
            val outputDateStr = outputDateFormat.format(Date())

            val myfilename = getString(R.string.filenameprefix) + outputDateStr + ".png"
            val path = File(this@ContentPortraitSavedActivity.filesDir, "Downloads")
            path.mkdirs()

            val photofile = File(path, myfilename)
            val fOutputStream: FileOutputStream
            try {
                fOutputStream = FileOutputStream(photofile)

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream)
                fOutputStream.flush()
                fOutputStream.close()

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // DownloadsActivity opens and this screen finishes even when the write above failed.
            val intent = Intent(this@ContentPortraitSavedActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        @JavascriptInterface
        fun saveJPEG(imageString: String?) {

            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            val outputDateFormat = SimpleDateFormat("ddMMyyyy_HHmmss")
            val outputDateStr = outputDateFormat.format(Date())

            // Same name pattern as savePNG; the ".jpeg" extension keeps a PNG and a JPEG saved in
            // the same second from sharing a name.
            val myfilename = getString(R.string.filenameprefix) + outputDateStr + ".jpeg"
            val path = File(this@ContentPortraitSavedActivity.filesDir, "Downloads")
            path.mkdirs()

            val photofile = File(path, myfilename)
            val fOutputStream: FileOutputStream
            try {
                fOutputStream = FileOutputStream(photofile)

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream)
                fOutputStream.flush()
                fOutputStream.close()

            } catch (e: Exception) {
                e.printStackTrace()
            }

            val intent = Intent(this@ContentPortraitSavedActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }

        @JavascriptInterface
        fun saveall(templatedata: String?, screenshot: String?) {
            // The template is stored and persisted before the dialog, because saveJSON writes
            // profile.savedjson; Cancel leaves the profile updated but writes no files.
            profile!!.savedjson = templatedata!!
            profile!!.save()
            val dataEnter = EditText(this@ContentPortraitSavedActivity)
            // The opened card's name is the default, so pressing OK without editing overwrites
            // that card's files.
            dataEnter.setText(receivedjson)

            val activity = this@ContentPortraitSavedActivity
            val secondDialog = AlertDialog.Builder(this@ContentPortraitSavedActivity)
                .setTitle(R.string.entercardname)
                .setView(dataEnter)
                .setPositiveButton(R.string.okay){dialog, whichButton ->
                    val cardName = dataEnter.text.toString()

                    // Both calls use the same name, so card "X" becomes X.json and X.png in
                    // SavedJSON; only saveScreenshot shows the success toast.
                    activity.saveJSON(cardName)
                    activity.saveScreenshot(screenshot, cardName)


                }
                .setNegativeButton(R.string.cancel,null)
                .create()

            secondDialog.show()

        }

        @JavascriptInterface
        fun PDFDownloader(imageString: String?) {

            val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            // A fixed temporary name: each export overwrites it, and DownloadPDF reads it back
            // from this exact path.
            val myfilename = "downloadtemp.png"
            val path = File(this@ContentPortraitSavedActivity.filesDir, "Temp")
            path.mkdirs()

            val photofile = File(path, myfilename)
            val fOutputStream: FileOutputStream
            try {
                fOutputStream = FileOutputStream(photofile)

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream)
                fOutputStream.flush()
                fOutputStream.close()

            } catch (e: Exception) {
                e.printStackTrace()
            }


            this@ContentPortraitSavedActivity.DownloadPDF()

            val intent = Intent(this@ContentPortraitSavedActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish()
        }
    }


    /**
     * Builds a one-page PDF whose page size equals the bitmap's pixel size, so a 1080x1920 image
     * gives a 1080x1920 page measured in PDF points, with the image drawn at the top-left corner.
     */
    fun DownloadPDF() {
        val bitmap = BitmapFactory.decodeFile(filesDir.toString() + "/Temp/downloadtemp.png")

        val pdfDocument = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()

        val newPage = pdfDocument.startPage(pageInfo)

        newPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
        pdfDocument.finishPage(newPage)

        // Like the image names, this one includes the day, month and four-digit year before the
        // time.
        val outputDateFormat = SimpleDateFormat("ddMMyyyy_HHmmss")
        val outputDateStr = outputDateFormat.format(Date())

        val pdfName = getString(R.string.filenameprefix) + outputDateStr + ".pdf"
        val directoryPath = filesDir.toString() + "/Downloads"
        File(directoryPath).mkdirs()

        try {
            // use closes the stream even if writeTo throws; the document itself is closed
            // afterwards either way.
            FileOutputStream(directoryPath + "/" + pdfName).use { pdfDocument.writeTo(it) }
        } catch (e: java.io.IOException) {
            e.printStackTrace()
        }

        pdfDocument.close()

    }

    /**
     * Copies the content URI into the file in 100 KiB chunks; copyOfRange writes only the bytes
     * read, so a last chunk of 3000 bytes adds 3000 bytes, not the whole buffer.
     */
    private fun savePhoto(photo: File, uri: Uri) {
        try {
            var inputStream = this.contentResolver.openInputStream(uri)
            if(!photo.exists()){
                photo.createNewFile()
            }
            val fileOutputStream = FileOutputStream(photo)
            var photoBuffer = ByteArray(100 * 1024)

            while (true){
                val read = inputStream!!.read(photoBuffer)

                if(read != -1){
                    val availableBytes = Math.max(0, read)
                    fileOutputStream.write(photoBuffer.copyOfRange(0,availableBytes))
                }else{
                    break
                }
            }
            inputStream.close()
            fileOutputStream.close()


        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    /**
     * Writes profile.savedjson to SavedJSON/<name>.json. A name such as "../x" fails the folder
     * check and is only logged, with nothing written. An empty name gives ".json", and an existing
     * file is truncated and replaced.
     */
    fun saveJSON(filename: String) {


        val path = File(this.filesDir, "SavedJSON")

        if (!path.exists())
            path.mkdirs()
        val file = File(path,filename + ".json")

        try {
            if (!isInsideFolder(path, file)) {
                throw IOException("Invalid file name: " + filename)
            }
            file.createNewFile()
            val fOut = FileOutputStream(file)
            val myOutWriter = OutputStreamWriter(fOut)
            myOutWriter.append(profile!!.savedjson)

            myOutWriter.close()
            fOut.flush()
            fOut.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }

    }

    /**
     * The folder check matches saveJSON so both files of a card are accepted or refused together;
     * the toast follows the write inside the try, so it shows only when the write finished.
     */
    fun saveScreenshot(imageString: String?, filename: String) {
        val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

        val title = filename + ".png"
        val path = File(this.filesDir, "SavedJSON")
        path.mkdirs()
        var outputStream: FileOutputStream
        val file = File(path, title)


        try {
            if (!isInsideFolder(path, file)) {
                throw IOException("Invalid file name: " + filename)
            }
            outputStream = FileOutputStream(file)

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            Toast.makeText(this, R.string.card_save_success, Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * canonicalPath resolves ".." and symbolic links. The trailing separator keeps a sibling such
     * as "SavedJSON2/a.png" from passing as inside "SavedJSON", and the folder itself does not
     * pass either.
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        val folderPath = folder.canonicalPath + File.separator
        return file.canonicalPath.startsWith(folderPath)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only while it still points at this instance's view.
        if (sWebView === mWebView) sWebView = null
        if (!profile?.nilavaram.equals("kaasu")) {
            adView.destroy()
        }

    }

    companion object {

        /**
         * This is set in onCreate and cleared in onDestroy. loadUrl throws if it runs outside that
         * time or is given null.
         */
        var sWebView: WebView? = null

        /**
         * Lets other code load a URL into the editor's WebView while this activity is alive.
         */
        fun loadUrl(s: String?) {
            sWebView!!.loadUrl(s!!)
        }
    }
}
