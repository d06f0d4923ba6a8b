package com.evvivik.weddingcardmaker

import android.os.Bundle
import android.widget.ImageView

/**
 * The premium screen opened from the home screen. Only the close button differs from
 * TemplatePortraitPremiumActivity: it returns home.
 */
class PremiumActivity : TemplatePortraitPremiumActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.closebutton).setOnClickListener {
            finish()
        }
    }
}
