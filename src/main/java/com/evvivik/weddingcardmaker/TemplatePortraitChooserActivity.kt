/*
 * Shows a fullscreen two-column grid of card templates chosen by the "category" intent extra, and
 * loads a banner ad depending on the newest stored Profile. onCreate reads that profile, sets the
 * toolbar title and picks the template array. Then initViews builds the adapter and setUpViews
 * attaches it with the grid layout. templates must be assigned before initViews runs, because the
 * adapter receives the array when it is constructed.
 */
package com.evvivik.weddingcardmaker

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.evvivik.weddingcardmaker.adapter.TemplatePortraitChooserAdapter

class TemplatePortraitChooserActivity : AppCompatActivity() {
    private lateinit var templates: Array<String>
    private var toolbar: Toolbar? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: TemplatePortraitChooserAdapter
    private var profile: Profile? = null
    private lateinit var adView: MaxAdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_template)
        // Takes the id of the row with the highest id, then the next query reloads that same row
        // by id.
        val id = Select().from(
            Profile::class.java
        ).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java)
            .where("id = ?", id)
            .executeSingle()
        val type = intent.getStringExtra("category")
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        adView = findViewById(R.id.bannerAdView)
        // A null profile compares unequal to "kaasu", so the ad still loads in that case.
        if (profile?.nilavaram != "kaasu") adView.loadAd()
        if (type == "weddinganniversary") {
            supportActionBar?.title = getString(R.string.weddinganniversary)
        } else if (type == "weddinginvitation") {
            supportActionBar?.title = getString(R.string.weddinginvitation)
        } else {
            supportActionBar?.title = getString(R.string.app_name)
        }
        // Any other category, including a missing extra, uses the invitation templates, while the
        // title falls back to app_name.
        templates = if (type == "weddinganniversary") {
            resources.getStringArray(R.array.weddinganniversary_templates)
        } else if (type == "weddinginvitation") {
            resources.getStringArray(R.array.weddinginvitation_templates)
        } else {
            resources.getStringArray(R.array.weddinginvitation_templates)
        }
        initViews()
        setUpViews()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerview)
        adapter = TemplatePortraitChooserAdapter(templates, this@TemplatePortraitChooserActivity)
    }

    private fun setUpViews() {
        setSupportActionBar(toolbar)
        // Span count 2 lays the templates out two per row.
        recyclerView!!.layoutManager = GridLayoutManager(this@TemplatePortraitChooserActivity, 2)
        recyclerView!!.adapter = adapter
    }
}
