/*
 * Shows a two-column grid of the PNG files in the app's private SavedJSON folder, newest first, or
 * an empty message with a button to the profile screen when there are none. onCreate loads the
 * Profile with the highest id, then calls initFileNames, which collects the names and hands them
 * to initRecyclerView. Banner and interstitial ads are loaded, shown on back and destroyed only
 * when that profile's nilavaram is not "kaasu", and interstitialAd is only created in that case.
 */
package com.evvivik.weddingcardmaker

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.evvivik.weddingcardmaker.adapter.SavedCardsAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.Arrays
import java.util.Comparator

class SavedCardsActivity : AppCompatActivity() {
 private var mNames = ArrayList<String>()
 private var mImageUrls = ArrayList<String>()
 private var recyclerView: RecyclerView? = null
 var folder_main: String = "SavedJSON"
 var mSharedPreferences: SharedPreferences? = null
 private lateinit var emptyview:TextView
 private lateinit var fabcreate: FloatingActionButton
 private var profilecreated: String? = null
 private var profile: Profile? = null
 private lateinit var adView: MaxAdView
 private lateinit var interstitialAd: MaxInterstitialAd


 override fun onCreate(savedInstanceState: Bundle?) {


  super.onCreate(savedInstanceState)
  setContentView(R.layout.activity_savedcards)
  // API 30 and up hide just the status bar through the insets controller, while older versions
  // fall back to the fullscreen window flag.
  var windowInsetsController: WindowInsetsController?
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
   windowInsetsController = window.insetsController
   if (windowInsetsController != null) {
    windowInsetsController.hide(WindowInsets.Type.statusBars())
   }
  } else {
   window.setFlags(
     WindowManager.LayoutParams.FLAG_FULLSCREEN,
     WindowManager.LayoutParams.FLAG_FULLSCREEN
   )
  }


    // Requires at least one saved Profile row: it reads the highest id, then loads that same row
    // by id.
    val id = Select().from(Profile::class.java).orderBy("id DESC")
            .executeSingle<Profile>().id
   profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
   emptyview = findViewById(R.id.empty)
   fabcreate = findViewById(R.id.fabadd)
   adView = findViewById(R.id.bannerAdView)

  mSharedPreferences = getSharedPreferences("weddingprofiledata", Context.MODE_PRIVATE)

  profilecreated = mSharedPreferences?.getString("weddingprofilecreatedstatus", "")

  initFileNames()


  if(profile?.nilavaram !="kaasu") {
   adView.loadAd()
   // Create an ad.
   interstitialAd = MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID",this)
   // Load the ad
   interstitialAd.loadAd()

  }


  onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
   override fun handleOnBackPressed() {
    // finish runs on every branch, so back always closes the screen, and the interstitial is shown
    // first only if it has finished loading.
    if(profile?.nilavaram !="kaasu") {
     // Show ad if it's loaded
     if (interstitialAd.isReady) {
      interstitialAd.showAd()
      // Close current activity
      finish()
     } else {
      finish()
     }
    }else
    {
     finish()
    }
   }
  })
 }






 private fun initFileNames(){
  val folder = File(filesDir, folder_main)
  if (!folder.exists()) {
   folder.mkdirs()
  }

  // Resolves to the same directory that was just created.
  val targetPath = filesDir.toString() + "/SavedJSON"
  val targetDirectory = File(targetPath)

  var files = targetDirectory.listFiles()
  // Newest files first
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
   // Sorts by lastModified descending; Comparator.comparingLong needs API 24, so older devices
   // keep the order listFiles returns.
   Arrays.sort(files, Comparator.comparingLong { obj: File -> obj.lastModified() }.reversed())
  }

  try {

   for (file in files) {
    // Matches ".png" anywhere in the name, so both "card1.png" and "card1.png.bak" are listed.
    if(file.name.contains(".png")) {

     mNames.add(file.name)

    }
   }
  }
  catch (e:Exception)
  {
   e.printStackTrace()
  }
  initRecyclerView()
 }

 private fun initRecyclerView() {

  recyclerView = findViewById(R.id.recycler_view)
  val adapter = SavedCardsAdapter(this, mNames, mImageUrls)

  // With no PNGs the grid is never attached; the button opens SavedProfileActivity and finishes
  // this screen so back does not return to the empty list.
  if(adapter.itemCount ==0)
  {
   emptyview.visibility = View.VISIBLE
   fabcreate.show()
   fabcreate.setOnClickListener {
    startActivity(Intent(this, SavedProfileActivity::class.java))
    finish()
   }
  }
  else {
   emptyview.visibility = View.GONE
   fabcreate.hide()
   recyclerView?.layoutManager = GridLayoutManager(this, 2)
   recyclerView?.adapter = adapter
  }


 }

 override fun onDestroy()
 {
  super.onDestroy()
  // Same guard as the load in onCreate.
  if(profile?.nilavaram !="kaasu")
   adView.destroy()
 }
}
