/*
 * Shows the main category screen, with two horizontal lists of template thumbnails: one for
 * wedding anniversaries and one for invitations. Each list has a button that opens a template
 * chooser. On create it loads the newest Profile row through ActiveAndroid, and that profile's
 * nilavaram value decides whether an AppLovin MAX native ad is built, loaded into the ad frame and
 * later destroyed in onDestroy. Each button writes its category into the profile's filename, saves
 * the profile, and passes the same string as the "category" intent extra.
 */
package com.evvivik.weddingcardmaker

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.evvivik.weddingcardmaker.adapter.WeddingAnniversaryAdapter
import com.evvivik.weddingcardmaker.adapter.WeddingInvitationAdapter

class MainCategoriesActivity : AppCompatActivity() {
    /**
     * Created only when nilavaram isn't "kaasu". Reading it otherwise throws
     * UninitializedPropertyAccessException, which is why onDestroy repeats the same check.
     */
    private lateinit var nativeAdLoader: MaxNativeAdLoader
    /**
     * Holds the ad currently shown, so the previous one can be destroyed when a new ad arrives and
     * again on teardown.
     */
    private var nativeAd: MaxAd? = null
    private lateinit var nativeAdLayout: FrameLayout
    private lateinit var nativeAdView: MaxNativeAdView
    /**
     * Filled from string-array resources, and each adapter receives its array as the items to
     * display.
     */
    private lateinit var weddinganniversarylogos: Array<String>
    private lateinit var weddinginvitationlogos: Array<String>
    private var weddinganniversarybutton: Button? =null
    private var weddinginvitationbutton: Button? = null
    private var weddinganniversaryrecyclerview : RecyclerView? = null
    private var weddinginvitationrecyclerview : RecyclerView? = null
    private var weddingAnniversaryAdapter: WeddingAnniversaryAdapter? = null
    private var weddingInvitationAdapter: WeddingInvitationAdapter? = null
    private var profile: Profile? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.maincategories)
        // On API 30 and above the status bar is hidden through the insets controller. Older
        // versions fall back to the full-screen window flag.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        }else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // Ordering by id descending picks the newest profile. The !! throws if the table is empty,
        // so a Profile row must already exist before this screen opens.
        val id: Long = Select().from(Profile::class.java).orderBy("id DESC")
            .executeSingle<Profile?>()!!.id
        // Looks the row up again by that id. The field stays nullable, so later ?. calls simply
        // skip their work if this returns null.
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
        nativeAdLayout = findViewById(R.id.native_ad_layout)
        // Native ad is only shown when the profile isn't marked "kaasu"
        if (profile?.nilavaram != "kaasu") {
            val binder: MaxNativeAdViewBinder = MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_textView)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.ad_options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build()
            // The ad view is built once from the binder and reused for the load. The listener
            // places it in the frame.
            nativeAdView = MaxNativeAdView(binder, this)
            nativeAdLoader =
                MaxNativeAdLoader("YOUR_AD_UNIT_ID", this)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // The earlier ad is destroyed before the new one is kept, so at most one
                    // loaded ad is held if this callback runs more than once.
                    if (nativeAd != null) {
                        nativeAdLoader.destroy(nativeAd)
                    }
                    nativeAd = ad
                    nativeAdLayout.removeAllViews()
                    // Here nativeAdView is the callback's parameter, which shadows the field of
                    // the same name. removeAllViews above leaves this as the frame's only child.
                    nativeAdLayout.addView(nativeAdView)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                }

                override fun onNativeAdClicked(maxAd: MaxAd) {
                }
            })
            nativeAdLoader.loadAd(nativeAdView)
        }

        weddinganniversarylogos = resources.getStringArray(R.array.weddinganniversary_templates)
        weddinginvitationlogos = resources.getStringArray(R.array.weddinginvitation_templates)
        weddinganniversarybutton = findViewById(R.id.weddinganniversarybutton)
        weddinginvitationbutton = findViewById(R.id.weddinginvitationbutton)
        weddinganniversaryrecyclerview = findViewById(R.id.weddinganniversaryrecyclerview)
        // Tells RecyclerView that adapter changes won't alter its own size, so it can skip
        // re-measuring.
        weddinganniversaryrecyclerview?.setHasFixedSize(true)
        weddinginvitationrecyclerview = findViewById(R.id.weddinginvitationrecyclerview)
        weddinginvitationrecyclerview?.setHasFixedSize(true)
        // Horizontal and not reversed, so thumbnails scroll side to side starting from the left.
        weddinganniversaryrecyclerview?.setLayoutManager(
            LinearLayoutManager(
                this@MainCategoriesActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )
        weddingAnniversaryAdapter =
            WeddingAnniversaryAdapter(weddinganniversarylogos, this@MainCategoriesActivity)
        weddinginvitationrecyclerview?.setLayoutManager(
            LinearLayoutManager(
                this@MainCategoriesActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )
        weddingInvitationAdapter =
            WeddingInvitationAdapter(weddinginvitationlogos, this@MainCategoriesActivity)
        weddinganniversaryrecyclerview?.setAdapter(weddingAnniversaryAdapter)
        weddinginvitationrecyclerview?.setAdapter(weddingInvitationAdapter)
        // Anniversary templates open TemplateChooserActivity, while invitations open
        // TemplatePortraitChooserActivity.
        weddinganniversarybutton?.setOnClickListener(View.OnClickListener {
            val intent = Intent(this@MainCategoriesActivity, TemplateChooserActivity::class.java)
            intent.putExtra("category", "weddinganniversary")
            // The profile is saved before startActivity, so the new filename is already stored
            // when the next screen starts.
            profile?.filename = "weddinganniversary"
            profile?.save()
            startActivity(intent)
        })
        weddinginvitationbutton?.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this@MainCategoriesActivity,
                TemplatePortraitChooserActivity::class.java
            )
            intent.putExtra("category", "weddinginvitation")
            profile?.filename = "weddinginvitation"
            profile?.save()
            startActivity(intent)
        })
    }

    override fun onDestroy() {

        // Mirrors the check in onCreate, so the lateinit loader is touched only when it was
        // created.
        if(profile?.nilavaram!="kaasu"){
            if (nativeAd != null) {
                // The shown ad is destroyed first, then the loader itself.
                nativeAdLoader.destroy(nativeAd)
            }
            nativeAdLoader.destroy()
        }
        super.onDestroy()
    }
}
