/*
 * Lets the user enter bride and groom names and pick a cropped photo for a newly created Profile
 * row, with a native ad shown above the form. onCreate saves a blank Profile, reads it back, and
 * wires up the views. Choosing an image goes through onActivityResult twice: first the chooser
 * result opens the crop screen, then the crop result is copied into filesDir/Photos and its file
 * URI is stored in profile.photo. The save button copies the names in with save(), writes the row
 * and opens MainCategoriesActivity. onDestroy frees the ad loader unless profile.nilavaram is
 * "kaasu".
 */
package com.evvivik.weddingcardmaker

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.UUID

open class ProfileActivity : AppCompatActivity() {

    /**
     * Request code that onActivityResult compares against to tell the image chooser result apart
     * from the crop result.
     */
    val SELECT_IMAGE_CODE = 4421

    /**
     * The row being edited. It is set in onCreate, and save(), onActivityResult and the click
     * handlers read it with !!.
     */
    private var profile: Profile? = null

    private var bridename: EditText? = null
    private var groomname: EditText? = null

    private var savebutton: Button? = null

    private var photoimage: ImageView? = null

    private var add: RelativeLayout? = null

    private var delete: ImageView? = null

    private var addtext: TextView? = null

    private lateinit var nativeAdView: MaxNativeAdView
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    /**
     * The ad now on screen, kept so it can be destroyed when a newer ad replaces it or in
     * onDestroy.
     */
    private var nativeAd: MaxAd? = null
    private lateinit var nativeAdLayout: FrameLayout
    var displaypremiumstatus: String? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Back only finishes, so save() is not called and any typed names are not written to the
        // row created below.
        onBackPressedDispatcher.addCallback(this) {
            finish()
        }

        nativeAdLayout = findViewById(R.id.native_ad_layout)
        val adViewBinder = MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build()
        nativeAdView = MaxNativeAdView(adViewBinder, this)
        nativeAdLoader = MaxNativeAdLoader("YOUR_AD_UNIT_ID", this)
        nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                // The previous ad is destroyed before it is replaced, and the layout is cleared so
                // that only one ad view is shown.
                if (nativeAd != null) {
                    nativeAdLoader.destroy(nativeAd)
                }
                nativeAd = ad
                nativeAdLayout.removeAllViews()
                nativeAdLayout.addView(nativeAdView)
            }

            // Load failures and clicks are ignored, and the layout keeps whatever it already
            // showed.
            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {

            }

            override fun onNativeAdClicked(maxAd: MaxAd) {

            }
        })
        nativeAdLoader.loadAd(nativeAdView)


        bridename = findViewById(R.id.bridename)
        groomname = findViewById(R.id.groomname)

        savebutton = findViewById(R.id.savebutton)

        photoimage = findViewById(R.id.photo)

        add = findViewById(R.id.addlayout)
        delete = findViewById(R.id.delete)
        addtext = findViewById(R.id.addphototext)


        // The blank Profile is saved right away so that a database row, and an id, exist before
        // any editing.
        profile = Profile()
        profile!!.save()

        // Takes the row with the highest id, which is the one just saved, and then loads that row
        // again by its id.
        var id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id

        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()

        // Opens a chooser that offers both GET_CONTENT and a direct MediaStore pick; the result
        // comes back to onActivityResult with SELECT_IMAGE_CODE.
        add?.setOnClickListener {
            val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
            galleryIntent.type = "image/*"

            val directIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            directIntent.type = "image/*"

            val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.selectimage))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(directIntent))

            startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)
        }

        // A profile from the no-argument constructor has photo "", so a newly created profile
        // takes the else branch.
        if (profile?.photo != null && profile!!.photo.isNotEmpty()) {
            Picasso.get().load(profile?.photo).into(photoimage)
            add?.visibility = View.GONE
            addtext?.visibility = View.GONE
            delete?.visibility = View.VISIBLE

            // Deletes the file named after the profile id under Photos, drops it from Picasso's
            // cache, clears photo, copies the names, then restarts this activity with its own
            // intent and no animation. The restart runs onCreate again, which saves another blank
            // row.
            delete?.setOnClickListener {
                val dir = File(filesDir, "Photos")
                val file = File(dir, String.format(Locale.US, "%d.png", profile?.id))
                file.delete()
                Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                Picasso.get().invalidate(file)
                profile?.photo = ""
                save()
                finish()
                overridePendingTransition(0, 0)
                startActivity(intent)
                overridePendingTransition(0, 0)

            }

        } else {
            Picasso.get().load("/").into(photoimage)
            add?.visibility = View.VISIBLE
            addtext?.visibility = View.VISIBLE
        }

        // save() only copies the names into the object, profile.save() writes the names and photo
        // to the database, and finish() keeps Back from returning here.
        savebutton?.setOnClickListener {
            save()
            profile?.save()
            startActivity(Intent(this, MainCategoriesActivity::class.java))
            finish()
        }
    }

    /**
     * Changes only the in-memory profile, so the caller must call profile.save() to store it. The
     * !! calls throw if onCreate has not set the views and the profile.
     */
    private fun save() {

        profile!!.bridename = bridename!!.text.toString()
        profile!!.groomname = groomname!!.text.toString()
    }

    @SuppressLint("SdCardPath")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled chooser or crop returns without changing anything.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_IMAGE_CODE) {
                // First step: the picked URI goes to the crop screen with guidelines, rotation and
                // PNG output. The cropped result returns through this same method with
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(data!!.data)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAllowRotation(true)
                        .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                        .start(this)
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                photoimage!!.visibility = View.VISIBLE

                val sourceUri = result.uri
                Picasso.get().load(sourceUri).into(photoimage)

                // mkdirs creates the Photos folder the first time and does nothing after that.
                val dir = File(filesDir, "Photos").apply { mkdirs() }
                
                // A random UUID with no extension gives each crop its own new file.
                val filename = UUID.randomUUID().toString()
                val destinationFile = File(dir, filename)
                savePhoto(destinationFile, sourceUri)
                profile!!.photo = Uri.fromFile(destinationFile).toString()

                add!!.visibility = View.GONE
                delete!!.visibility = View.VISIBLE
                // This listener hides the photo and clears profile.photo. The copied file stays.
                delete!!.setOnClickListener {
                    profile!!.photo = ""
                    photoimage!!.visibility = View.GONE
                    delete!!.visibility = View.GONE
                    add!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Copies the content at the URI into the file in chunks of 100 KiB. A 250 KiB image is read as
     * 100, 100 and 50 KiB, then -1 ends the loop, and copyOfRange writes only the bytes actually
     * read. An IOException is printed and not rethrown, so the caller sets profile.photo either
     * way.
     */
    private fun savePhoto(photo: File, uri: Uri) {
        try {
            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            if (!photo.exists()) {
                photo.createNewFile()
            }

            val outputStream = FileOutputStream(photo)

            val buffer = ByteArray(100 * 1024)
            while (true) {
                val readCount = inputStream!!.read(buffer)
                if (readCount == -1) break
                outputStream.write(buffer.copyOfRange(0, kotlin.math.max(0, readCount)))
            }
            inputStream!!.close()
            outputStream.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

    }

    override fun onDestroy() {
        // The ad is freed unless nilavaram equals "kaasu". A new profile has "" and a null profile
        // gives null, and both differ from "kaasu", so cleanup runs in those cases.
        if (profile?.nilavaram != "kaasu") {
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }

}
