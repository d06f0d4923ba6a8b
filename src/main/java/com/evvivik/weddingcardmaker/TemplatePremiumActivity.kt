package com.evvivik.weddingcardmaker

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

/**
 * The premium screen opened from a premium anniversary template. Only the close button differs from
 * TemplatePortraitPremiumActivity: it returns to the anniversary chooser.
 */
class TemplatePremiumActivity : TemplatePortraitPremiumActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.closebutton).setOnClickListener {
            startActivity(Intent(this, TemplateChooserActivity::class.java))
            finish()
        }
    }
}
