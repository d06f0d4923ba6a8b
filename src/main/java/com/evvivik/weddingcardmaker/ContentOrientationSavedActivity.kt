/*
 * Runs a full-screen card editor: a bundled HTML page in a WebView does the editing, and Kotlin
 * handles storage, image picking and export. onCreate loads the newest Profile row and the
 * "jsonfilename" extra. The page reads both through the bridge object registered as "Android",
 * which also receives the page's results. A picked image goes to the cropper, and onActivityResult
 * adds the cropped image to the page canvas. Exports decode base64 images from the page into the
 * Downloads folder under filesDir, then open DownloadsActivity and finish. Saving stores the
 * template JSON in the profile, then writes a named JSON file and a PNG under SavedJSON.
 */
package com.evvivik.weddingcardmaker

import android.annotation.SuppressLint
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
import android.webkit.WebSettings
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
import java.io.InputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

class ContentOrientationSavedActivity : AppCompatActivity() {
    /**
     * Request code for the image chooser; onActivityResult matches it to pass the picked image on
     * to the cropper.
     */
    val SELECT_IMAGE_CODE = 4421
    /**
     * Set up only when the profile's nilavaram is not "kaasu"; onDestroy checks the same condition
     * before touching it, so the lateinit is never read unset.
     */
    private lateinit var adView: MaxAdView
    /**
     * Null until onCreate runs its query; the bridge methods non-null assert it.
     */
    private var profile: Profile? = null;

    public override fun onCreate(savedInstanceState: Bundle?) {
        super .onCreate(savedInstanceState)
        setContentView(R.layout.content)
        getWindow().getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        val progressBar = ProgressBar(this)
          // Base name, without ".json", of the saved card to reopen. It also prefills the
          // card-name dialog in saveall. A missing extra gives null, and the concatenation in
          // loadJSONFromFolder then looks for "null.json".
          receivedjson  = intent.getStringExtra("jsonfilename")

        // Orders by id descending and takes the first row, so it picks the newest profile. An
        // empty table gives no row, and the getId call on it fails.
        var id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().getId()
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()

        mWebView = findViewById (R.id.webview)

        // A null profile also passes this test, because null is not equal to "kaasu".
        if (profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }

        // The WebView is kept in a static field, until onDestroy, so the companion's loadUrl can
        // reach it without an activity reference.
        sWebView = mWebView
        // Must come after sWebView is set and before the clients are attached; it replaces the
        // WebViewClient.
        setUpWebViewDefaults(mWebView)

        // Back press asks for confirmation. Yes starts MainActivity and finishes this activity; No
        // only closes the dialog.
        this.onBackPressedDispatcher.addCallback(this) {
            val activity = this@ContentOrientationSavedActivity; val builder = AlertDialog.Builder (this@ContentOrientationSavedActivity); builder.setTitle (R.string.contentalerttitle)
            builder.setMessage (R.string.contentalertmessage); builder.setPositiveButton (R.string.yes) {_, _-> startActivity(Intent(activity, MainActivity::class.java)); activity.finish ()}
            builder.setNegativeButton(R.string.no, null); builder.show()
        }

        // Page scripts reach WebAppInterface's annotated methods as Android.methodName(...).
        mWebView?.addJavascriptInterface(WebAppInterface(this), "Android")
          mWebView?.setWebChromeClient(object : WebChromeClient() {
            fun onPageFinished(view: WebView, url: String) {
                mWebView?.loadUrl("javascript:myJavaScriptFunc('" + jsonvalue + "')")
            }
            // Called when the page's file input is used. It opens a chooser whose result comes
            // back to onActivityResult with SELECT_IMAGE_CODE.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {
                mFilePathCallback = filePathCallback
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.type = "image/*"
                val intent = Intent(
                    Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    intent.type = "image/*"
                // The chooser wraps the ACTION_GET_CONTENT intent and adds the gallery ACTION_PICK
                // intent as an initial intent, so both sources are offered.
                val chooserIntent = Intent.createChooser(contentSelectionIntent, this@ContentOrientationSavedActivity.resources.getString(R.string.chooseimage))
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    arrayOf<Parcelable>(intent)
                )
                startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        })
        // Loads only while the WebView has no URL yet. The device language goes into the lang
        // query parameter.
        if (mWebView?.getUrl() == null)
            mWebView?.loadUrl("file:///android_asset/indexorientationsaved.html?lang=" + Locale.getDefault().getLanguage())
    }

    /**
     * Reapplies the immersive flags each time the window regains focus, for example after the back
     * dialog or the picker closes. With IMMERSIVE_STICKY, bars revealed by a swipe hide again on
     * their own.
     */
    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super .onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebViewDefaults(webView: WebView?) {
        val settings: WebSettings = webView!!.getSettings()
        settings.setJavaScriptEnabled(true)
        settings.setAllowFileAccessFromFileURLs(true)
        settings.setAllowUniversalAccessFromFileURLs(true)
        settings.setAllowFileAccess(true)
        mWebView!!.setWebViewClient(WebViewClient())
    }

    /**
     * Handles two steps in order. A picked image (SELECT_IMAGE_CODE) starts the cropper, and the
     * cropper's result (CROP_IMAGE_ACTIVITY_REQUEST_CODE) is stored and drawn. Results other than
     * RESULT_OK are ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super .onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                // The cropper allows rotation and writes PNG, so the cropped image keeps any
                // transparency.
                CropImage.activity(data!!.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAllowRotation(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The crop is copied to Photos/photo1.png, replacing the previous copy each time.
                // The page is then given the cropper's own URI, not that copy.
                val resultUri: Uri = CropImage.getActivityResult(data).getUri()
                val filename: File = File (filesDir, "Photos");
                Log.e ("myfilename", filename.toString())
                filename.mkdirs()
                val photo1: File = File (filename,"photo1.png");
                savePhoto(photo1,resultUri);
                Log.e ("myfilelocation", resultUri.toString())
                // Adds the cropped image to the fabric.js canvas of the page
                mWebView!!.evaluateJavascript(
                    """
    fabric.Image.fromURL('$resultUri', function(myImg) {
    myImg.set({ left: 50, top: 50});
    myImg.scaleToHeight(100);
    myImg.scaleToWidth(100);
    canvas.add(myImg); 
    canvas.renderAll();
    save();
    });
    """.trimIndent(), ValueCallback<String> { _: String? -> })
            }
        }
    }

    /**
     * Builds a one-page PDF from Temp/downloadtemp.png, which PDFDownloader writes just before
     * calling here. The page is as large as the bitmap, so a 1080 by 1920 pixel image gives a 1080
     * by 1920 point page drawn at the origin. The file goes to Downloads as the filenameprefix
     * string plus ddMMyyyy_HHmmss and ".pdf".
     */
    fun DownloadPDF() {
        val bitmap: Bitmap  = BitmapFactory.decodeFile(filesDir.toString()+ "/Temp/downloadtemp.png")
        val pdfdocument = PdfDocument()
        val pageinfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
        val page: PdfDocument.Page = pdfdocument.startPage(pageinfo)
        page.canvas.drawBitmap(bitmap, 0F, 0F, null)
        pdfdocument.finishPage(page)
        val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("ddMMyyyy_HHmmss")
        val date: String = simpleDateFormat.format(Date())
        val myfilename: String = getString(R.string.filenameprefix) + "$date.pdf";
        val downloadDir: String = filesDir.toString() + "/Downloads"
        File(downloadDir).mkdirs()
        try {
            // use closes the stream even if writeTo throws; the document itself is closed
            // afterwards in either case.
            FileOutputStream("$downloadDir/$myfilename").use { pdfdocument.writeTo(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        pdfdocument.close()
    }

    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mWebView: WebView? = null

    /**
     * Copies the content at uri into photo in chunks of up to 100 KB. Any existing file is
     * truncated by FileOutputStream. IOExceptions are logged and the copy stops.
     */
    private fun savePhoto(photo: File, uri: Uri) {
        try {
            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            if (!photo.exists()) {
                photo.createNewFile()
            }
            val photoOutputStream = FileOutputStream(photo)

            val buffer = ByteArray(100 * 1024)
            var bytesRead = 0
            // read returns -1 at end of stream, which ends the loop. Only the bytesRead bytes of
            // each chunk are written, so a short last read adds no stale buffer bytes.
            while (inputStream!!.read(buffer).also { bytesRead = it } != -1) {
                photoOutputStream.write(buffer.copyOfRange(0, max(0, bytesRead)))
            }
            inputStream.close()
            photoOutputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes profile.savedjson, which saveall sets just before calling here, to
     * SavedJSON/<filename>.json. A file with the same name is overwritten: createNewFile returns
     * false and FileOutputStream truncates it. An empty name gives ".json".
     */
    fun saveJSON(filename: String) {
        val myDir = File(getFilesDir(), "SavedJSON")
        if (!myDir.exists()) {
            myDir.mkdirs()
        }
        val file = File (myDir, "$filename.json");
        try {
            file.createNewFile ();
            val fOutputStream = FileOutputStream(file);
            val outputStreamWriter = OutputStreamWriter(fOutputStream);
            outputStreamWriter.append(profile!!.savedjson)
            // Closing the writer flushes its buffered characters into fOutputStream, so this close
            // must come before the stream's close.
            outputStreamWriter.close()
            fOutputStream.flush()
            fOutputStream.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }
    }

    /**
     * Stores the page's base64 screenshot as SavedJSON/<filename>.png, next to the JSON of the
     * same name. The success toast appears only if compressing and closing did not throw.
     */
    fun saveScreenshot(imageString: String?, filename: String) {
        val imageBytes: ByteArray = Base64.decode(imageString, Base64.DEFAULT);
        val image: Bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size);
        val myfilename: String = "$filename.png";
        val myDir = File(getFilesDir(), "SavedJSON");
        myDir.mkdirs ();
        val file: File = File (myDir,myfilename);
        try {
            val outputStream: FileOutputStream  = FileOutputStream (file);
            image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush ();
            outputStream.close ();
            Toast.makeText (this, R.string.card_save_success, Toast.LENGTH_SHORT).show ()
        } catch (e:Exception) {
            e.printStackTrace ();
        }
    }

    /**
     * Clears the static WebView only if it still belongs to this instance, so a newer instance's
     * WebView stays reachable when an older instance is destroyed later.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (sWebView === mWebView) sWebView = null
        if (profile?.nilavaram != "kaasu") {
            adView.destroy()
        }
    }

    private var jsonvalue: String? = null
    private var receivedjson: String? = null

    inner class WebAppInterface(var mContext: Context) {
        @JavascriptInterface
        fun showToast(toast: String?) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun getlogojson(): String? {
            // Profile data handed to the page as-is; the non-null assertion throws if onCreate has
            // not set profile.
            return profile!!.cardjson
        }

        @JavascriptInterface
        fun getlogosrc(): String? {
            return profile!!.photo
        }

        @JavascriptInterface
        fun gettemplatenumber(): Int {
            return profile!!.templatenumber
        }

        /**
         * Returns the text of SavedJSON/<receivedjson>.json as UTF-8, or null if the file is
         * outside the folder or cannot be read.
         */
        @JavascriptInterface
        fun loadJSONFromFolder(): String? {
            var json: String? = null
            try {
                val folder = File(getFilesDir(), "SavedJSON")
                val jsonFile = File(folder, receivedjson + ".json")
                // Compares canonical paths so a name with ".." is rejected. For example, "../x"
                // resolves to filesDir/x.json, which lacks the SavedJSON/ prefix, so the method
                // returns null.
                if (!jsonFile.canonicalPath.startsWith(folder.canonicalPath + File.separator)) {
                    return null
                }
                val inputStream: InputStream = FileInputStream (jsonFile)
                // For a local file, available gives the bytes left to read, so the buffer is sized
                // to the whole file for a single read.
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                json = String(buffer, Charset.forName("UTF-8"))
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }
            return json
        }
        @JavascriptInterface
        fun savePNG(imageString: String?, myfilesize: String) {
            val imageBytes: ByteArray = Base64.decode(imageString, Base64.DEFAULT);
            val image: Bitmap = BitmapFactory.decodeByteArray(
                imageBytes,
                0,
                imageBytes.size
            );
            // The name carries the date and time of day. An export in the same second as an
            // existing file reuses its name, and FileOutputStream truncates that file.
            val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("ddMMyyyy_HHmmss")
            val date: String = simpleDateFormat.format(Date())
            val myfilename: String = getString(R.string.filenameprefix) + "$date.png";
            val myDir = File(getFilesDir(), "Downloads");
            myDir.mkdirs ();
            val file: File = File (myDir, myfilename);
            try {
                val outputStream: FileOutputStream = FileOutputStream (file);
                image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush ();
                outputStream.close ();
            } catch (e:Exception) {
                e.printStackTrace ();
            }
            val intent = Intent(this@ContentOrientationSavedActivity, DownloadsActivity::class.java)
            startActivity(intent)
            finish ()
        }

        @JavascriptInterface
        fun saveJPEG(imageString: String?) {
            val imageBytes: ByteArray = Base64.decode(imageString, Base64.DEFAULT);
            val image: Bitmap = BitmapFactory.decodeByteArray(
                imageBytes,
                0,
                imageBytes.size
            );
            val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("ddMMyyyy_HHmmss")
            val date: String = simpleDateFormat.format(Date())
            val myfilename: String = getString(R.string.filenameprefix) + "$date.jpeg";
            val myDir = File(getFilesDir(), "Downloads");
            myDir.mkdirs ();
            val file: File = File (myDir,myfilename);

            try {
                val outputStream: FileOutputStream  = FileOutputStream (file);
                image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush ();
                outputStream.close ();
            } catch (e:Exception) {
                e.printStackTrace ();
            }
            val intent = Intent(this@ContentOrientationSavedActivity, DownloadsActivity::class.java);
            startActivity(intent)
            finish ()
        }

        /**
         * Stores the template JSON in the profile first, so saveJSON writes that data. It then
         * asks for a card name, prefilled with receivedjson. OK writes <name>.json and <name>.png
         * under SavedJSON; Cancel keeps the profile update but writes no files.
         */
        @JavascriptInterface
        fun saveall(templatedata: String?, screenshot: String?) {
            profile!!.savedjson = templatedata!!
            profile!!.save()
            val input = EditText(this@ContentOrientationSavedActivity)
            input.setText(receivedjson)
            val activity = this@ContentOrientationSavedActivity; val builder = AlertDialog.Builder (this@ContentOrientationSavedActivity)
            builder.setTitle (R.string.entercardname).setView(input)
            builder.setPositiveButton (R.string.okay) { _: DialogInterface, _: Int -> val cardName = input.getText().toString();
                activity.saveJSON(cardName)
                activity.saveScreenshot(screenshot, cardName) }
            builder.setNegativeButton(R.string.cancel, null)
            builder.create().show ()
        }

        /**
         * Writes the page's image to Temp/downloadtemp.png before calling DownloadPDF, which reads
         * that exact path. The order matters: reversed, the PDF would be built from a previous
         * export, or fail when no temp file exists yet.
         */
        @JavascriptInterface
        fun PDFDownloader(imageString: String?) {
            val imageBytes: ByteArray = Base64.decode(imageString, Base64.DEFAULT);
            val image: Bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size);
            val myDir = File(getFilesDir(), "Temp");
            myDir.mkdirs();
            val file: File = File (myDir, "downloadtemp.png");
            try {
                val outputStream: FileOutputStream  = FileOutputStream (file);
                image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush ();
                outputStream.close ();
            } catch (e:Exception) {
                e.printStackTrace ();
            }
            DownloadPDF()
            val intent = Intent(this@ContentOrientationSavedActivity, DownloadsActivity::class.java);
            startActivity(intent)
            finish ()
        }
    }

    companion object {
        /**
         * Holds the current activity's WebView from onCreate until that activity's onDestroy, so
         * loadUrl can reach it without an activity reference.
         */
        public var sWebView: WebView? = null
        /**
         * Both the argument and sWebView are non-null asserted. A null argument, or a call before
         * any onCreate has run or after its onDestroy, throws.
         */
        fun loadUrl(s: String?) {
            sWebView!!.loadUrl(s!!)
        }
    }
}
