/*
 * Tests the premium screens under Robolectric. It covers buying and restoring when there is no
 * store connection, how HandlePurchase treats purchases built from JSON, and where each screen's
 * close button leads. Each test starts the app first. Outcomes are read from the newest stored
 * profile's nilavaram field, the latest toast, and the class of the next started activity.
 */
package com.evvivik.weddingcardmaker

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PremiumTest : AppTest() {

    /**
     * Builds a Purchase from order JSON whose only varying field is purchaseState, paired with one
     * fixed signature string, so every call differs in state alone.
     */
    private fun purchase(state: Int) = Purchase(
        """{"orderId":"GPA.1","packageName":"com.evvivik.weddingcardmaker","productId":"wedding_lifetime_premium",""" +
            """"purchaseTime":1,"purchaseState":$state,"purchaseToken":"token","acknowledged":true}""",
        "c2lnbmF0dXJl"
    )

    @Test
    fun withNoPlayStoreBuyingAndRestoringGrantNothing() {
        startApp()
        val screen = launch(PremiumActivity::class.java)
        screen.findViewById<Button>(R.id.purchasebutton).performClick()
        screen.findViewById<TextView>(R.id.restorepurchaselink).performClick()
        // Runs queued main-looper work before checking that neither click changed nilavaram nor
        // started another screen.
        idle()
        assertEquals("ilavasam", newestProfile().nilavaram)
        assertNull(startedClass(screen))
    }

    @Test
    fun onlyAVerifiedPurchaseGrantsPremiumAndAPendingOneShowsItsStatus() {
        val main = startApp()
        // A purchase with state 0 is still expected to be rejected with the invalid-purchase
        // toast, leaving nilavaram unchanged.
        main.HandlePurchase(purchase(0))
        assertEquals(main.getString(R.string.invalidpurchase), ShadowToast.getTextOfLatestToast())
        assertEquals("ilavasam", newestProfile().nilavaram)

        val screen = launch(TemplatePortraitPremiumActivity::class.java)
        screen.HandlePurchase(purchase(0))
        assertEquals("ilavasam", newestProfile().nilavaram)
        // With state 4 the status text must show the pending message, and nilavaram must still not
        // change.
        screen.HandlePurchase(purchase(4))
        assertEquals(screen.getString(R.string.pendingpurchase), screen.findViewById<TextView>(R.id.statustv).text.toString())
        assertEquals("ilavasam", newestProfile().nilavaram)
    }

    @Test
    fun closeReturnsWhereEachPremiumScreenWasOpenedFrom() {
        startApp()
        val home = launch(PremiumActivity::class.java)
        home.findViewById<ImageView>(R.id.closebutton).performClick()
        assertTrue(home.isFinishing)
        assertNull(startedClass(home))

        val anniversary = launch(TemplatePremiumActivity::class.java)
        anniversary.findViewById<ImageView>(R.id.closebutton).performClick()
        val chooser = next<TemplateChooserActivity>(anniversary)
        assertTrue(anniversary.isFinishing)
        // Opened without a category, the anniversary chooser shows the anniversary templates.
        assertEquals(chooser.resources.getStringArray(R.array.weddinganniversary_templates).size,
            layOut(chooser.findViewById(R.id.recyclerview)).size)

        val invitation = launch(TemplatePortraitPremiumActivity::class.java)
        invitation.findViewById<ImageView>(R.id.closebutton).performClick()
        assertEquals(TemplatePortraitChooserActivity::class.java.name, startedClass(invitation))
        assertTrue(invitation.isFinishing)
    }
}
