/*
 * Shows a card template preview with an optional native ad and, when the button is tapped, turns a
 * bundled JSON template into the user's card. onCreate loads the newest Profile row, sets up the
 * ad only when that profile's nilavaram is not "kaasu", and reads the asset name, preview URL and
 * category from the launching intent. The click handler reads the asset, swaps a fixed set of
 * sample strings for the couple's names and localized texts, stores the result in the profile's
 * cardjson and saves it. It then opens a landscape, orientation or portrait screen depending on
 * marker words in the JSON. onDestroy releases the ad under the same nilavaram check, so ad setup
 * and teardown stay paired.
 */
package com.evvivik.weddingcardmaker

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.squareup.picasso.Picasso

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class DeciderActivity : AppCompatActivity() {

    /**
     * Assigned only inside the nilavaram check in onCreate, so any other use has to sit behind the
     * same check or it will throw for being uninitialized.
     */
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    /**
     * Holds the ad that is currently shown, so it can be destroyed when a newer ad replaces it and
     * again in onDestroy.
     */
    private var nativeAd: MaxAd? = null
    private lateinit var nativeAdView: MaxNativeAdView
    private lateinit var nativeAdLayout: FrameLayout

    private var previewimage: ImageView? = null
    private var createbutton: Button? = null
    /**
     * Name of the JSON template inside the app's assets, taken from the "filename" extra; the
     * button handler reads it with !! and so throws if the extra was not supplied.
     */
    private var filename: String? = null
    private var logourl: String? = null
    private var categoryname: String? = null
    /**
     * The newest saved Profile row; the button handler writes the edited template into it, and the
     * nilavaram check reads it.
     */
    private var profile: Profile? = null

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.decideractivity)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Sorting by id descending makes executeSingle return the row with the highest id, which
        // is the most recently inserted profile.
        val id =
            Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        // Loads the row again by the id just read, so profile refers to the same newest record.
        profile =
            Select().from(Profile::class.java).where("id = ?", id).executeSingle()


        nativeAdLayout = findViewById(R.id.native_ad_layout)

        // The literal "kaasu" turns the ad off entirely; any other value, including a null
        // profile, loads an ad.
        if(profile?.nilavaram!="kaasu"){
            // Maps each ad asset (title, body, icon, media, call to action) to a view id in
            // native_custom_ad_view, so the SDK knows where to render each part.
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

            nativeAdLoader = MaxNativeAdLoader("YOUR_AD_UNIT_ID", this)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                // The callback parameter nativeAdView hides the field of the same name, so the
                // view added below is the one the SDK passes in.
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Clean up any pre-existing native ad to prevent memory leaks.
                    if (nativeAd != null) {
                        // Frees the previous ad before keeping the new one; without this, each
                        // later load would leave an old ad alive.
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdLayout.removeAllViews()
                    // Clearing the container first keeps exactly one ad view in it, even when a
                    // later load fires this callback again.
                    nativeAdLayout.addView(nativeAdView)
                }

                // On failure nothing is shown, and the ad container keeps whatever it already
                // holds.
                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                }

                override fun onNativeAdClicked(maxAd: MaxAd) {
                    // Optional click callback
                }
            })
            // The prebuilt view is handed to loadAd so the ad is rendered into the layout given by
            // the binder.
            nativeAdLoader.loadAd(nativeAdView)

        }

        previewimage = findViewById(R.id.templatepreview)
        createbutton = findViewById(R.id.createbutton)
        filename = intent.getStringExtra("filename")
        logourl = intent.getStringExtra("logourl")
        categoryname = intent.getStringExtra("categoryname")

        // Loads the preview image from the "logourl" extra into the preview ImageView.
        Picasso.get().load(logourl).into(previewimage)

        createbutton?.setOnClickListener {
            // Returns null if the asset cannot be opened; the branches below then fall through to
            // the portrait path.
            val jsonData =
                getJsonDataFromAsset(
                    this,
                    filename!!
                )
            val bridename = profile?.bridename
            val groomname = profile?.groomname

            // "landscapex" is tested first, so a template that holds both marker words opens the
            // landscape screen.
            if (jsonData != null && jsonData.contains("landscapex")) {
                val defaultText = "Hazel"
                // String.replace changes every case-sensitive occurrence; for example, with
                // bridename "Anu" and groomname "Ravi", "Hazel weds Graham" becomes "Anu weds
                // Ravi". A null name is inserted as the text "null".
                var modifiedText = jsonData.replace(defaultText, bridename.toString())
                val defaultTextTwo = "Graham"
                modifiedText = modifiedText.replace(defaultTextTwo, groomname.toString())
                val defaultTextThree = "Happy"
                // Steps run in sequence over the text already changed, so if a replacement string
                // contains a later sample phrase, that phrase is replaced as well. "Happy" is
                // swapped before "Wedding Anniversary", so "Happy Wedding Anniversary" becomes the
                // two localized parts joined by the space.
                modifiedText = modifiedText.replace(defaultTextThree, getString(R.string.templatehappy))
                val defaultTextFour = "Wedding Anniversary"
                modifiedText = modifiedText.replace(
                    defaultTextFour,
                    getString(R.string.weddinganniversary)
                )
                // This X-spelled token does not contain "Happy", so the earlier step leaves it
                // whole and it gets its own combined localized string.
                val defaultTextFive = "XappyXeddingXnniversary"
                modifiedText = modifiedText.replace(
                    defaultTextFive,
                    getString(R.string.templatehappyweddinganniversary)
                )
                val defaultTextSix = "Sunday December 11 at 10 AM"
                modifiedText = modifiedText.replace(
                    defaultTextSix,
                    getString(R.string.templatedateandtime)
                )
                val defaultTextSeven = "26th December 10 AM"
                modifiedText = modifiedText.replace(
                    defaultTextSeven,
                    getString(R.string.templatedateandtimetwo)
                )
                val defaultTextEight = "You are Invited to our Wedding"
                modifiedText = modifiedText.replace(
                    defaultTextEight,
                    getString(R.string.templateyouareinvited)
                )
                val defaultTextNine = "Save The Date"
                modifiedText = modifiedText.replace(
                    defaultTextNine,
                    getString(R.string.templateyouareinvitedtwo)
                )
                val defaultTextTen = "THE WEDDING OF"
                modifiedText = modifiedText.replace(
                    defaultTextTen,
                    getString(R.string.templateyouareinvitedthree)
                )
                val defaultTextEleven = "23, West Street"
                modifiedText = modifiedText.replace(
                    defaultTextEleven,
                    getString(R.string.templateaddresslineone)
                )
                val defaultTextTwelve = "Houston,TX 77021-2454"
                modifiedText = modifiedText.replace(
                    defaultTextTwelve,
                    getString(R.string.templateaddresslinetwo)
                )

                // The edited JSON is stored on the profile row. The intent below carries no
                // extras, so the saved row is the only place this text is kept.
                profile?.cardjson=modifiedText
                profile?.save()

                val myIntent = Intent(
                    this,
                    ContentLandscapeActivity::class.java
                )
                startActivity(myIntent)
                // Closes this screen, so pressing back from the editor does not return to the
                // preview.
                finish()
            }
            else if (jsonData != null && jsonData.contains("orientationx")) {
                val defaultText = "Hazel"
                var modifiedText = jsonData.replace(defaultText, bridename.toString())
                val defaultTextTwo = "Graham"
                modifiedText = modifiedText.replace(defaultTextTwo, groomname.toString())
                val defaultTextThree = "Happy"
                modifiedText = modifiedText.replace(defaultTextThree, getString(R.string.templatehappy))
                val defaultTextFour = "Wedding Anniversary"
                modifiedText = modifiedText.replace(
                    defaultTextFour,
                    getString(R.string.weddinganniversary)
                )
                val defaultTextFive = "XappyXeddingXnniversary"
                modifiedText = modifiedText.replace(
                    defaultTextFive,
                    getString(R.string.templatehappyweddinganniversary)
                )
                val defaultTextSix = "Sunday December 11 at 10 AM"
                modifiedText = modifiedText.replace(
                    defaultTextSix,
                    getString(R.string.templatedateandtime)
                )
                val defaultTextSeven = "26th December 10 AM"
                modifiedText = modifiedText.replace(
                    defaultTextSeven,
                    getString(R.string.templatedateandtimetwo)
                )
                val defaultTextEight = "You are Invited to our Wedding"
                modifiedText = modifiedText.replace(
                    defaultTextEight,
                    getString(R.string.templateyouareinvited)
                )
                val defaultTextNine = "Save The Date"
                modifiedText = modifiedText.replace(
                    defaultTextNine,
                    getString(R.string.templateyouareinvitedtwo)
                )
                val defaultTextTen = "THE WEDDING OF"
                modifiedText = modifiedText.replace(
                    defaultTextTen,
                    getString(R.string.templateyouareinvitedthree)
                )
                val defaultTextEleven = "23, West Street"
                modifiedText = modifiedText.replace(
                    defaultTextEleven,
                    getString(R.string.templateaddresslineone)
                )
                val defaultTextTwelve = "Houston,TX 77021-2454"
                modifiedText = modifiedText.replace(
                    defaultTextTwelve,
                    getString(R.string.templateaddresslinetwo)
                )

                profile?.cardjson=modifiedText
                profile?.save()

                val myIntent = Intent(
                    this,
                    ContentOrientationActivity::class.java
                )
                startActivity(myIntent)
                finish()
            }
            else {
                // Stays null when the asset could not be read, so the saved profile then keeps its
                // previous cardjson.
                var modifiedText: String? = null
                if (jsonData != null) {
                    var defaultText = "Hazel"
                    modifiedText = jsonData.replace(defaultText, bridename.toString())
                    val defaultTextTwo = "Graham"
                    modifiedText = modifiedText.replace(defaultTextTwo, groomname.toString())
                    val defaultTextThree = "Happy"
                    modifiedText = modifiedText.replace(defaultTextThree, getString(R.string.templatehappy))
                    val defaultTextFour = "Wedding Anniversary"
                    modifiedText = modifiedText.replace(
                        defaultTextFour,
                        getString(R.string.weddinganniversary)
                    )
                    val defaultTextFive = "XappyXeddingXnniversary"
                    modifiedText = modifiedText.replace(
                        defaultTextFive,
                        getString(R.string.templatehappyweddinganniversary)
                    )
                    val defaultTextSix = "Sunday December 11 at 10 AM"
                    modifiedText = modifiedText.replace(
                        defaultTextSix,
                        getString(R.string.templatedateandtime)
                    )
                    val defaultTextSeven = "26th December 10 AM"
                    modifiedText = modifiedText.replace(
                        defaultTextSeven,
                        getString(R.string.templatedateandtimetwo)
                    )
                    val defaultTextEight = "You are Invited to our Wedding"
                    modifiedText = modifiedText.replace(
                        defaultTextEight,
                        getString(R.string.templateyouareinvited)
                    )
                    val defaultTextNine = "Save The Date"
                    modifiedText = modifiedText.replace(
                        defaultTextNine,
                        getString(R.string.templateyouareinvitedtwo)
                    )
                    val defaultTextTen = "THE WEDDING OF"
                    modifiedText = modifiedText.replace(
                        defaultTextTen,
                        getString(R.string.templateyouareinvitedthree)
                    )
                    val defaultTextEleven = "23, West Street"
                    modifiedText = modifiedText.replace(
                        defaultTextEleven,
                        getString(R.string.templateaddresslineone)
                    )
                    val defaultTextTwelve = "Houston,TX 77021-2454"
                    modifiedText = modifiedText.replace(
                        defaultTextTwelve,
                        getString(R.string.templateaddresslinetwo)
                    )

                }

                if (modifiedText != null) {
                    profile?.cardjson = modifiedText
                }
                // Saved in either case, then the portrait screen is opened, even when no template
                // text was produced.
                profile?.save()
                val myIntent = Intent(
                    this,
                    ContentPortraitActivity::class.java
                )

                startActivity(myIntent)
                finish()
            }



        }
    }


    // A method to read JSON data from internal storage
    private fun getJsonDataFromInternalStorage(myfilename: String): String {

        // Returned unchanged as an empty string when the file is missing or cannot be read, since
        // both catch blocks only log.
        var jsonString = ""
        var inputStream: InputStream? = null

        try {
            // Opens a file in the app's private internal storage, not in the bundled assets.
            inputStream = openFileInput(myfilename)
            val bufferedReader = BufferedReader(
                InputStreamReader(inputStream)
            )
            val stringBuilder = StringBuilder()

            var receiveString: String?
            while ((bufferedReader.readLine().also { receiveString = it }) != null) {
                // readLine drops line endings and nothing is added back, so a file with lines "{"
                // and "}" yields "{}".
                stringBuilder.append(receiveString)
            }

            jsonString = stringBuilder.toString()
        } catch (e: FileNotFoundException) {
            Log.e("filecheck", "File not found: $e")
        } catch (e: IOException) {
            Log.e("filecheck", "Can not read file: $e")
        } finally {
            try {
                // Runs whether or not reading failed; the stream is null if openFileInput itself
                // threw.
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return jsonString
    }


    /**
     * Reads the whole asset as UTF-8 text, with line breaks kept, and returns null when it cannot
     * be opened or read.
     */
    fun getJsonDataFromAsset(context: Context, fileName: String): String? {
        val jsonString: String
        try {
            val inputStream = context.assets.open(fileName)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            // use closes the reader, and with it the asset stream, even when readText throws.
            jsonString = bufferedReader.use { it.readText() }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return jsonString
    }

    override fun onDestroy() {
        // Repeats the check from onCreate so the lateinit loader is touched only when it was
        // created; if the check gave a different answer here than in onCreate, destroy would run
        // on a loader that was never set.
        if(profile?.nilavaram!="kaasu"){
            if (nativeAd != null) {
                // Destroys the ad still on screen, then the loader itself.
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }

        super.onDestroy()
    }

}
