/*
 * Edits the newest Profile's bride name, groom name and photo, then saves it and opens
 * MainCategoriesActivity with the profile's id. Picking a photo goes through a chooser, then an
 * image cropper; the cropped result is copied as a PNG into a UUID-named file under
 * filesDir/Photos, and its file URI is stored in profile.photo. There are two delete handlers. One
 * is for a photo that was already saved when the screen opened: it deletes the file, saves an
 * empty photo at once and restarts the activity. The other is set after cropping and only clears
 * the field in memory until the save button is pressed. A native ad is loaded into
 * native_ad_layout and destroyed in onDestroy only when nilavaram is not "kaasu".
 */
package com.evvivik.weddingcardmaker

import android.app.Activity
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
import java.util.UUID

class SavedProfileActivity : AppCompatActivity() {
 private var groomname: EditText? = null
 private var bridename: EditText? = null
 private var savebutton: Button? = null
 private var photoimage: ImageView? = null
 private var add: RelativeLayout? = null
 private var delete: ImageView? = null
 private var addtext: TextView? = null


 private var profile: Profile? = null

 /**
  * Tells the chooser's result apart from the cropper's CROP_IMAGE_ACTIVITY_REQUEST_CODE in
  * onActivityResult.
  */
 val SELECT_IMAGE_CODE = 4421

 private lateinit var nativeAdLayout: FrameLayout
 private lateinit var nativeAdLoader: MaxNativeAdLoader
 private var nativeAd: MaxAd? = null
 private lateinit var nativeAdView: MaxNativeAdView


 override fun onCreate(savedInstanceState: Bundle?) {
  super.onCreate(savedInstanceState)
  setContentView(R.layout.savedprofile)
  window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

  // Requires at least one Profile row, like SavedCardsActivity.
  val id = Select().from(Profile::class.java).orderBy("id DESC")
          .executeSingle<Profile>().id
  profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()

  nativeAdLayout = findViewById(R.id.native_ad_layout)



  if(profile?.nilavaram !="kaasu") {
   val binder = MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
           .setTitleTextViewId(R.id.title_text_view)
           .setBodyTextViewId(R.id.body_text_view)
           .setAdvertiserTextViewId(R.id.advertiser_textView)
           .setIconImageViewId(R.id.icon_image_view)
           .setMediaContentViewGroupId(R.id.media_view_container)
           .setOptionsContentViewGroupId(R.id.ad_options_view)
           .setCallToActionButtonId(R.id.cta_button)
           .build()
   nativeAdView = MaxNativeAdView(binder, this)

   nativeAdLoader = MaxNativeAdLoader("YOUR_NATIVE_AD_UNIT_ID", this)
   nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {

    override fun onNativeAdLoaded(
            nativeAdView: MaxNativeAdView?,
            ad: MaxAd
    ) {

     // Clean up any pre-existing native ad to prevent memory leaks.
     if (nativeAd != null) {
      // Destroying the previous MaxAd before keeping the new one means at most one ad is held for
      // cleanup.
      nativeAdLoader.destroy(nativeAd)
     }

     // Save ad for cleanup.
     nativeAd = ad

     // Add ad view to view.
     nativeAdLayout.removeAllViews()
     nativeAdLayout.addView(nativeAdView)
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {

    }

    override fun onNativeAdClicked(maxAd: MaxAd) {

    }
   })
   // The loaded ad is rendered into the nativeAdView built above, and the listener then places it
   // in the layout.
   nativeAdLoader.loadAd(nativeAdView)
  }
  bridename = findViewById(R.id.bridename)
  groomname = findViewById(R.id.groomname)
  savebutton = findViewById(R.id.savebutton)
  photoimage = findViewById(R.id.photo)
  add = findViewById(R.id.addlayout)
  delete = findViewById(R.id.delete)
  addtext = findViewById(R.id.addphototext)



  bridename?.setText(profile?.bridename)
  groomname?.setText(profile?.groomname)

  val activity = this

  add?.setOnClickListener{
   // The chooser's main option is ACTION_GET_CONTENT, with the gallery ACTION_PICK added as an
   // extra initial choice; both are limited to images.
   val pickPhoto = Intent(Intent.ACTION_GET_CONTENT)
   pickPhoto.type = "image/*"
   val pickGalleryPhoto =
           Intent(
                   Intent.ACTION_PICK,
                   MediaStore.Images.Media.EXTERNAL_CONTENT_URI
           )
   pickGalleryPhoto.type = "image/*"
   val chooserIntent =
           Intent.createChooser(pickPhoto, getString(R.string.selectimage))
   chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickGalleryPhoto))
   activity.startActivityForResult(chooserIntent, SELECT_IMAGE_CODE)
  }

  val photo = profile?.photo
  // A non-null, non-empty photo means a photo was already saved, so the add controls are hidden
  // and delete is offered instead.
  if(photo != null && photo.isNotEmpty())
  {
   Picasso.get().load(profile?.photo).into(photoimage)
   add?.visibility = View.GONE
   addtext?.visibility = View.GONE
   delete?.visibility = View.VISIBLE

   delete?.setOnClickListener {
    val photoFolder = File(activity.filesDir, "Photos")
    val selectedPhoto = File(photoFolder, Uri.parse(activity.profile?.photo).lastPathSegment!!)

    selectedPhoto.delete()
    Picasso.get().load(selectedPhoto)
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .networkPolicy(NetworkPolicy.NO_CACHE)
    // Drops Picasso's memory-cached copy of the deleted file so a later load cannot show the old
    // image.
    Picasso.get().invalidate(selectedPhoto)

    activity.profile?.photo=""
    // Unlike the post-crop delete, this persists the cleared photo immediately.
    activity.profile?.save()

    // Relaunching the same intent with no transition animation rebuilds the screen in its no-photo
    // state.
    activity.finish()
    activity.overridePendingTransition(0, 0)
    activity.startActivity(activity.intent)
    activity.overridePendingTransition(0, 0)
   }

  }
  else
  {

   Picasso.get().load("/").into(photoimage)
   add?.visibility = View.VISIBLE
   addtext?.visibility = View.VISIBLE
  }

  savebutton?.setOnClickListener{

   // save copies only the two names into profile; a photo set by cropping was already put on
   // profile, and it is persisted here too.
   save()
   profile?.save()

   val intent = Intent(this, MainCategoriesActivity::class.java)
   intent.putExtra("profile_id", profile?.id)
   startActivity(intent)
   finish()
  }

 }

 private fun save() {

  // Both profile and the fields must be non-null here.
  profile!!.bridename = bridename!!.text.toString()
  profile!!.groomname = groomname!!.text.toString()
 }

 override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
  super.onActivityResult(requestCode, resultCode, data)
  // Cancelled results from either the chooser or the cropper are ignored.
  if (resultCode == Activity.RESULT_OK) {
   if (requestCode == SELECT_IMAGE_CODE) {
    // Hands the picked URI to the cropper with guidelines, rotation and PNG output; its result
    // comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
    CropImage.activity(data!!.data)
            .setGuidelines(CropImageView.Guidelines.ON)
            .setAllowRotation(true)
            .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
            .start(this)

   } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

    val result = CropImage.getActivityResult(data)
    photoimage!!.visibility = View.VISIBLE


    val croppedUrl = result.uri

    Picasso.get().load(croppedUrl).into(photoimage)
    val photoFolder = File(filesDir, "Photos")
    photoFolder.mkdirs()
    // A random UUID gives each crop its own file, so earlier photo files are never overwritten.
    val photoFileName = UUID.randomUUID().toString() + ".png"

    val selectedphoto = File(photoFolder, photoFileName)
    savePhoto(selectedphoto, croppedUrl)
    // Held only in memory until the save button calls profile.save().
    profile!!.photo = Uri.fromFile(selectedphoto).toString()
    add!!.visibility = View.GONE
    delete!!.visibility = View.VISIBLE

    val activity = this
    // This delete hides the photo and clears profile.photo, so the save button stores no photo.
    delete!!.setOnClickListener {
     activity.profile!!.photo = ""
     activity.photoimage!!.visibility = View.GONE
     activity.delete!!.visibility = View.GONE
     activity.add!!.visibility = View.VISIBLE
    }


   }


  }
 }

 /**
  * Copies the stream in 100 KiB chunks, and any IOException is printed rather than thrown.
  */
 private fun savePhoto(photo: File, uri: Uri) {
  try {
   val photoInput =
           contentResolver.openInputStream(uri)

   if (!photo.exists()) {
    photo.createNewFile()
   }

   val photoOutputStream = FileOutputStream(photo)
   val buffer = ByteArray(100 * 1024)
   var length: Int
   while (photoInput!!.read(buffer).also { length = it } != -1) {
    // Writes only the bytes actually read: a final read of 4,000 bytes writes 4,000, not the full
    // 102,400-byte buffer.
    photoOutputStream.write(buffer.copyOfRange(0, maxOf(0, length)))
   }

   photoInput.close()
   photoOutputStream.close()
  } catch (e: IOException) {
   e.printStackTrace()
  }
 }

 override fun onDestroy() {
  // Mirrors the guard in onCreate, since nativeAdLoader is only initialized there.
  if(profile?.nilavaram !="kaasu") {
   if (nativeAd != null) {
    nativeAdLoader.destroy(nativeAd)
   }


   // The loader itself is destroyed after the ad it delivered has been released.
   nativeAdLoader.destroy()
  }
  super.onDestroy()
 }


}
