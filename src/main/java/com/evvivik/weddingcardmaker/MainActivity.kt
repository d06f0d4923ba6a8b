/*
 * Builds the home screen of a card-making app: a navigation drawer, four cards that open other
 * screens, and either a native ad with a premium promotion or a cross-promotion. Which of the two
 * appears depends on the `nilavaram` field of the newest Profile row, stored with ActiveAndroid:
 * any value other than "kaasu" gets the ad branch. onCreate reads or creates that row before any
 * UI decision, so every later branch sees a value. Google Play Billing results come from the
 * purchase listener, the restore flow or the onResume query, and each result writes "kaasu" or
 * "ilavasam" into the profile and saves it. onDestroy releases the ad loader, if one was built,
 * and ends the billing connection.
 */
package com.evvivik.weddingcardmaker

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.activeandroid.query.Select
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinSdk
import com.facebook.ads.AudienceNetworkAds
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity(),NavigationView.OnNavigationItemSelectedListener{

    /**
     * The newest Profile row, loaded or created in onCreate; every billing path writes through it
     * with !!, so those callbacks rely on onCreate having run first.
     */
    private var profile: Profile? = null
    /**
     * Copy of the flag taken in onCreate only; later purchases update profile but not this field,
     * so onDestroy still knows which branch built the ad loader.
     */
    var displaypremiumstatus: String? = null
    var mSharedPreferences: SharedPreferences? = null
    /**
     * Refreshed in onCreate and onResume; nothing else in this class reads it.
     */
    private var profilecreated: String? = null
    /**
     * Built in onCreate with purchasesUpdatedListener, but restorePurchases swaps in a client
     * whose listener ignores updates; queryPurchases, establishConnection and onDestroy all act on
     * whichever client is current.
     */
    var billingClient: BillingClient? = null
    private var downloadscard: CardView? = null
    private var createcard: CardView? = null
    private var promocard: CardView? = null
    private var savedcard: CardView? = null

    /**
     * These lateinit ad fields are assigned only in the non-"kaasu" branch of onCreate, which is
     * why onDestroy checks isInitialized first.
     */
    private lateinit var nativeAdLayout: FrameLayout
    private var adtext: TextView? = null
    private var promotext: TextView? = null
    private var promoimage: ImageView? = null
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    private lateinit var nativeAdView: MaxNativeAdView
    /**
     * The last loaded ad, kept so it can be destroyed when a newer ad replaces it or when the
     * activity ends.
     */
    private var nativeAd: MaxAd? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Both ad SDKs are initialized here, before any loader is created further down.
        AudienceNetworkAds.initialize(this)

        //Intitialize Applovin Sdk
        AppLovinSdk.getInstance(this).mediationProvider = "max"
        AppLovinSdk.initializeSdk(this)

        // The client is only built here; it first connects in onResume through queryPurchases.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()


        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState()

        val navView = findViewById<NavigationView>(R.id.nav_view)
        navView.setNavigationItemSelectedListener(this)


        // Back presses open a confirmation dialog instead of leaving; setCancelable(false) means
        // only Yes or No can close it, and Yes finishes every activity in this task.
        onBackPressedDispatcher.addCallback(this) {
            val alertdialog = AlertDialog.Builder(this@MainActivity)
            alertdialog.setMessage(R.string.doyouwanttoexit).setCancelable(false)
                .setPositiveButton(R.string.yes) { _, _ ->
                    finishAffinity()
                    finish()
                }.setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.cancel()
                }
            val alert = alertdialog.create()
            alert.show()
        }

        // Finds the highest id, then loads that row by id. If anything here throws, the exception
        // is swallowed and displaypremiumstatus stays null, which sends control to the creation
        // branch below.
        try {
            val getid = Select().from(Profile::class.java).orderBy("id DESC")
                .executeSingle<Profile>().id
            profile = Select().from(Profile::class.java).where("id = ?", getid)
                .executeSingle<Profile>()
            displaypremiumstatus = profile?.nilavaram
        } catch (e: Exception) {
        }

        // Create a free profile when no status is stored yet
        if (TextUtils.isEmpty(displaypremiumstatus)) {
            profile = Profile()
            // A new row starts as "ilavasam" and is saved at once, so the next launch finds a row
            // and takes the else branch.
            profile!!.nilavaram = "ilavasam"
            profile!!.save()
            displaypremiumstatus = profile?.nilavaram
        } else {
            // Repeats the same highest-id lookup, so profile is the newest row on this path too.
            val getmyid = Select().from(Profile::class.java).orderBy("id DESC")
                .executeSingle<Profile>().id
            profile = Select().from(Profile::class.java).where("id = ?", getmyid)
                .executeSingle<Profile>()
            displaypremiumstatus = profile?.nilavaram
        }

        mSharedPreferences = getSharedPreferences("weddingprofiledata", MODE_PRIVATE)
        profilecreated = mSharedPreferences?.getString("weddingprofilecreatedstatus", "")



        createcard = findViewById(R.id.createcard)
        savedcard = findViewById(R.id.savedcard)
        downloadscard = findViewById(R.id.downloadscard)
        promocard = findViewById(R.id.promocard)
        nativeAdLayout = findViewById(R.id.native_ad_layout)
        adtext = findViewById(R.id.adtext)
        promotext = findViewById(R.id.promotext)
        promoimage = findViewById(R.id.promoimage)

        // Null also counts as "not kaasu". That branch hides adtext, shows the premium promo, may
        // open PremiumActivity once a day and loads a native ad. A "kaasu" profile shows adtext
        // and the invitation promo, and no ad is requested.
        if (profile?.nilavaram != "kaasu") {
            adtext?.visibility = GONE
            val premiumtext = getString(R.string.premium)
            promotext?.text = premiumtext
            Picasso.get().load(R.drawable.premiumcrownicon).into(promoimage)
            launchpremiumOnceaDay()

            // Maps view ids in native_custom_ad_view to the ad's asset slots; each id must exist
            // in that layout or that asset has nowhere to render.
            val binder = MaxNativeAdViewBinder.Builder(           R.layout.native_custom_ad_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build()
            nativeAdView = MaxNativeAdView(binder, this)

            // One loader per activity instance; it and its last ad are destroyed in onDestroy.
            nativeAdLoader = MaxNativeAdLoader("YOUR_MAX_AD_UNIT_ID", this)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Clean up any pre-existing native ad to prevent memory leaks.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdLayout.removeAllViews()
                    // The nativeAdView added here is the callback parameter, which shadows the
                    // field of the same name.
                    nativeAdLayout.addView(nativeAdView)
                }

                // Load failures and clicks are ignored, so a failed load leaves the layout as it
                // was.
                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
                override fun onNativeAdClicked(maxAd: MaxAd) {}
            })
            // The pre-built field view is passed in, so the loader renders into the binder's
            // layout.
            nativeAdLoader.loadAd(nativeAdView)
        } else {
            adtext?.visibility = VISIBLE
            val invitationtext = getString(R.string.invitation)
            promotext?.text = invitationtext
            Picasso.get().load(R.drawable.invitationcardicon).into(promoimage)
        }

        createcard?.setOnClickListener{
           startActivity(Intent(this, SavedProfileActivity::class.java))
        }

        savedcard?.setOnClickListener{
            startActivity(Intent(this, SavedCardsActivity::class.java))
        }

        downloadscard?.setOnClickListener {
            startActivity(Intent(this, DownloadsActivity::class.java))
        }

        // Reads profile at click time, so a purchase made after onCreate changes this action even
        // though the card's text and image stay as first drawn.
        promocard?.setOnClickListener {
            if (profile?.nilavaram != "kaasu") {
                startActivity(Intent(this, PremiumActivity::class.java))
            } else {

                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.appmystique.invitationcardmaker"))
                startActivity(intent)
            }
        }


    }


    /**
     * Returns true without inflating anything, so the toolbar shows no option items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        // No item ids are handled here; every item is passed to the superclass.
        return when (id) {
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId

        when (id) {
            R.id.privacypolicy -> {
                val intent = Intent(this, PrivacyActivity::class.java)
                startActivity(intent)
            }
            // Opens this app's own store listing.
            R.id.rateus -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evvivik.weddingcardmaker"))
                startActivity(intent)
            }
            R.id.feedback -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/email"
                // Addressed with EXTRA_EMAIL and shown through a chooser, so the user picks the
                // mail app.
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@support.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "WeddingCard Feedback")
                startActivity(Intent.createChooser(intent, resources.getString(R.string.sidebar_feedback)))
            }
            // Opens the same external store listing that the promo card opens for "kaasu" users.
            R.id.wedding -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.appmystique.invitationcardmaker"))
                startActivity(intent)
            }
            R.id.share -> {
                // trimIndent drops the blank first and last lines and the shared indentation,
                // which leaves the share text, an empty line and the store link.
                val shareMessage =
                "\n                    ${resources.getString(R.string.sharecardmaker)}\n                    \n                    https://play.google.com/store/apps/details?id=com.evvivik.weddingcardmaker\n                    ".trimIndent()
                val shareintent = Intent(Intent.ACTION_SEND)
                shareintent.type = "text/plain";
                shareintent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                shareintent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareintent, resources.getString(R.string.sidebar_shareourapp)));
            }
            R.id.restorepurchase -> {
                // Only non-"kaasu" users can restore; premium users get a toast instead.
                if (profile?.nilavaram != "kaasu") {
                    restorePurchases()
                } else {
                    Toast.makeText(this, R.string.youarepremiumuser, Toast.LENGTH_LONG).show()
                }
            }
        }
        // The drawer closes after any selection, including ids that match no branch.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * An OK result with a list sends each purchase to HandlePurchase; each listed error code maps
     * to its own toast. Any other combination, such as OK with a null list or an unlisted code,
     * does nothing.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

                for (purchase in purchases) {
                    HandlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Toast.makeText(this, R.string.alreadyboughtpremium, Toast.LENGTH_LONG).show()

            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                Toast.makeText(this, R.string.featurenotsupported, Toast.LENGTH_LONG).show()

            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                Toast.makeText(this, R.string.billingunavailable, Toast.LENGTH_LONG).show()

            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(this, R.string.usercancelled, Toast.LENGTH_LONG).show()

            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                Toast.makeText(this, R.string.developererror, Toast.LENGTH_LONG).show()

            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                Toast.makeText(this, R.string.itemunavailable, Toast.LENGTH_LONG).show()

            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                Toast.makeText(this, R.string.networkerror, Toast.LENGTH_LONG).show()

            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Toast.makeText(this, R.string.servicedisconnected, Toast.LENGTH_LONG).show()

            }
        }

    /**
     * Only PURCHASED purchases can change the flag, and the signature is checked first. A failed
     * check resets the flag to "ilavasam" and stops there. PENDING and UNSPECIFIED_STATE only show
     * a toast and leave the stored flag as it is.
     */
    fun HandlePurchase(purchase: Purchase) {

        if (purchase.purchaseState === Purchase.PurchaseState.PURCHASED) {
            val originaljson = purchase.originalJson
            val Signature = purchase.signature
            val isvalid = verfiyValidSignature(originaljson, Signature)

            if (!isvalid) {
                Toast.makeText(this, R.string.invalidpurchase, Toast.LENGTH_LONG).show()
                profile!!.nilavaram = "ilavasam"
                profile!!.save()
                return
            }

            if (!purchase.isAcknowledged) {
                // An unacknowledged purchase is acknowledged first; the flag becomes "kaasu" only
                // inside the callback, and only on an OK response, so a failed acknowledgement
                // leaves the profile unchanged.
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingation ->
                    if (billingation.responseCode == BillingClient.BillingResponseCode.OK) {
                        profile!!.nilavaram = "kaasu"
                        profile!!.save()
                        Toast.makeText(this, R.string.premiumactivated, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // An already acknowledged purchase is marked "kaasu" right away, without another
                // billing call.
                profile!!.nilavaram = "kaasu"
                profile!!.save()
                Toast.makeText(this, R.string.alreadyboughtpremium, Toast.LENGTH_LONG).show()
            }
        } else if (purchase.purchaseState === Purchase.PurchaseState.PENDING) {
          Toast.makeText(this, R.string.pendingpurchase, Toast.LENGTH_LONG).show()
        } else if (purchase.purchaseState === Purchase.PurchaseState.UNSPECIFIED_STATE) {
            Toast.makeText(this, R.string.unspecifiedpurchase, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Delegates to Security.verifyPurchase; any exception it throws is treated as an invalid
     * signature and gives false.
     */
    private fun verfiyValidSignature(signedSata: String, signature: String): Boolean {
        return try {

            Security.verifyPurchase(
                signedSata,
                signature
            )
        } catch (e: Exception) {
            false
        }
    }


    private fun restorePurchases() {
        // A fresh client whose update listener ignores results; assigning it to billingClient
        // means later queries and onDestroy use this client.
        val finalBillingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { result, purchases -> }
            .build()
        billingClient = finalBillingClient

        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // A lost connection goes to establishConnection, which only reconnects and does
                // not repeat this restore query.
                establishConnection()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // 0 is BillingResponseCode.OK; any other setup result ends the restore silently.
                if (billingResult.responseCode == 0) {
                    val queryPurchaseParams =
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    finalBillingClient.queryPurchasesAsync(queryPurchaseParams) { billingResult, list ->
                        if (billingResult.responseCode == 0) {
                            // True when at least one purchase is PURCHASED and passes the
                            // signature check. For example, a list holding only one PENDING
                            // purchase gives false, so the flag is reset to "ilavasam".
                            val hasValidPurchase = list.any { purchase ->
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            if (hasValidPurchase) {
                                profile!!.nilavaram = "kaasu"
                                profile!!.save()
                                // finish followed by startActivity(intent) relaunches this screen
                                // with its original intent, so onCreate redraws it for the "kaasu"
                                // flag.
                                finish()
                                startActivity(intent)
                            } else {
                                profile!!.nilavaram = "ilavasam"
                                profile!!.save()
                                // Goes through UpdateToast so the toast is posted from the UI
                                // thread even if this callback runs on another thread.
                                UpdateToast(getString(R.string.nopurchasefound))
                            }
                        }
                    }
                }
            }
        })
    }

    fun queryPurchases() {
        // Connects and queries only when the client is not ready; a ready client skips the whole
        // refresh.
        if (!billingClient!!.isReady) {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    establishConnection()
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val queryPurchaseParams =
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    billingClient!!.queryPurchasesAsync(queryPurchaseParams) { billingResult, list ->
                        if (billingResult.responseCode == 0) {
                            // Each listed purchase goes through HandlePurchase, which does the
                            // signature check and acknowledgement.
                            for (purchase in list) {
                                val purchaselist = list.size
                                for (y in 0 until purchaselist) {
                                    HandlePurchase(purchase)
                                }
                            }
                        }
                        // This check is separate from the response-code check, so an empty list
                        // resets the flag to "ilavasam" whatever the code was.
                        if (list.isEmpty()) {
                            profile!!.nilavaram = "ilavasam"
                            profile!!.save()
                        }
                    }
                }
            })
        }
    }

    private fun UpdateToast(s: String) {
        // Wraps the toast in runOnUiThread so callers on any thread can use it.
        runOnUiThread { Toast.makeText(this, s, Toast.LENGTH_LONG).show() }
    }

    /**
     * Stores today's date as a yyyyMMdd string and opens PremiumActivity only when the stored
     * string doesn't contain it. On a first run the default "nodate" never matches, so the screen
     * opens. If the stored string is yesterday's, today's string is saved and the screen opens
     * once; a second launch on the same day skips it.
     */
    private fun launchpremiumOnceaDay() {
        val sp = getSharedPreferences("launchonceaday", MODE_PRIVATE)
        val sdf = SimpleDateFormat("yyyyMMdd")
        val currentDate = sdf.format(Date())

        if (!sp.getString("LAST_LAUNCH_DATE", "nodate")!!.contains(currentDate)) {
            val editor = sp.edit()
            editor.putString("LAST_LAUNCH_DATE", currentDate)
            editor.apply()
            startActivity(Intent(this, PremiumActivity::class.java))
        }
    }

    private fun establishConnection() {
        // Reconnects the current client; each disconnect retries through the same listener, and
        // the setup result is ignored.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                establishConnection()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Purchases are re-checked on every resume, so a purchase finished in another screen can
        // update the profile here.
        queryPurchases()
        mSharedPreferences = getSharedPreferences("weddingprofiledata", MODE_PRIVATE)
        profilecreated = mSharedPreferences?.getString("weddingprofilecreatedstatus", "")
    }

    override fun onDestroy() {

        // The ad loader only exists when the activity started without premium
        if (displaypremiumstatus != "kaasu" && ::nativeAdLoader.isInitialized) {
            if (nativeAd != null) {
                // The last loaded ad is released before the loader itself.
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }

        if (billingClient != null) {
            // Ends whichever client is current, which after a restore is the client built in
            // restorePurchases.
            billingClient!!.endConnection()
        }

        super.onDestroy()
    }



}
