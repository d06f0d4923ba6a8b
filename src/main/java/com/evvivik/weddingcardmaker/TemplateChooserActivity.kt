/*
 * Shows the templates of one category in a two-column grid, with a banner ad and a toolbar title
 * that match the category. The category comes from the "category" extra. On start it reads the
 * newest Profile row, and that row decides whether the banner loads. Each string of the chosen
 * template array becomes one grid cell through TemplateChooserAdapter.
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
import com.evvivik.weddingcardmaker.adapter.TemplateChooserAdapter

/**
 * The anniversary counterpart of TemplatePortraitChooserActivity: a grid of the category's templates
 * shown by TemplateChooserAdapter.
 */
class TemplateChooserActivity : AppCompatActivity() {
    private lateinit var templates: Array<String>
    private var toolbar: Toolbar? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var adapter: TemplateChooserAdapter
    private var profile: Profile? = null
    private lateinit var adView: MaxAdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_template)
        // Expects at least one Profile row. It takes the highest id and loads that row again by
        // id, so profile is the newest row.
        val id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
        val type = intent.getStringExtra("category")
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        adView = findViewById(R.id.bannerAdView)
        // The banner loads for every nilavaram value except "kaasu", and also when profile or its
        // value is null.
        if (profile?.nilavaram != "kaasu") adView.loadAd()
        // Unlike the template choice below, an unknown or missing category gets the app name as
        // its title, not the anniversary title.
        supportActionBar?.title = when (type) {
            "weddinganniversary" -> getString(R.string.weddinganniversary)
            "weddinginvitation" -> getString(R.string.weddinginvitation)
            else -> getString(R.string.app_name)
        }
        // A missing or unknown category falls back to the anniversary templates.
        templates = if (type == "weddinginvitation") {
            resources.getStringArray(R.array.weddinginvitation_templates)
        } else {
            resources.getStringArray(R.array.weddinganniversary_templates)
        }
        recyclerView = findViewById(R.id.recyclerview)
        adapter = TemplateChooserAdapter(templates, this@TemplateChooserActivity)
        recyclerView!!.layoutManager = GridLayoutManager(this@TemplateChooserActivity, 2)
        recyclerView!!.adapter = adapter
    }
}
