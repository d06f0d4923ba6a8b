/*
 * Checks the home screen right after start: the free profile and promo it sets up, where its cards
 * and drawer items lead, the exit dialog and the once-a-day premium screen. Most tests use
 * startApp, which clears the premium launch's intent. The next started intent is then the one the
 * test itself caused.
 */
package com.evvivik.weddingcardmaker

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

class HomeTest : AppTest() {

    @Test
    fun firstStartSavesAFreeProfileAndShowsThePremiumPromo() {
        val main = startApp()

        // A first start stores "ilavasam" as nilavaram on the newest profile. With that value the
        // promo shows the premium text and the ad text stays hidden.
        assertEquals("ilavasam", newestProfile().nilavaram)
        assertEquals(main.getString(R.string.premium), main.findViewById<TextView>(R.id.promotext).text.toString())
        assertEquals(View.GONE, main.findViewById<TextView>(R.id.adtext).visibility)
    }

    @Test
    fun homeCardsOpenTheirScreens() {
        val main = startApp()
        val cards = mapOf(
            R.id.createcard to SavedProfileActivity::class.java,
            R.id.savedcard to SavedCardsActivity::class.java,
            R.id.downloadscard to DownloadsActivity::class.java,
            R.id.promocard to PremiumActivity::class.java
        )
        // nextStartedActivity removes the intent it returns, so each click is checked against the
        // screen that click alone started.
        for ((card, screen) in cards) {
            main.findViewById<CardView>(card).performClick()
            assertEquals(screen.name, startedClass(main))
        }
    }

    @Test
    fun drawerItemsOpenTheirPagesAndRestoreLeavesTheUserFree() {
        val main = startApp()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Each drawer selection starts one intent, which select takes off the queue and returns
        // for checking.
        fun select(id: Int): Intent {
            main.onNavigationItemSelected(menu.findItem(id))
            return shadowOf(main).nextStartedActivity
        }

        val privacy = launch(PrivacyActivity::class.java, select(R.id.privacypolicy))
        // The privacy screen's WebView is found as the first child of the content frame.
        val page = privacy.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://privacy-policy.example/home", shadowOf(page).lastLoadedUrl)

        assertTrue(select(R.id.rateus).data.toString().endsWith("id=com.evvivik.weddingcardmaker"))
        assertEquals(Intent.ACTION_VIEW, select(R.id.wedding).action)
        // Feedback and share start choosers; the intents they wrap hold the address and the shared
        // text.
        val feedback = select(R.id.feedback).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("feedback@support.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        val share = select(R.id.share).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.evvivik.weddingcardmaker"))

        // No Play store here: billing answers BILLING_UNAVAILABLE and nothing is granted.
        main.onNavigationItemSelected(menu.findItem(R.id.restorepurchase))
        idle()
        // When billing cannot connect, restore leaves nilavaram at its free value and keeps home
        // open.
        assertEquals("ilavasam", newestProfile().nilavaram)
        assertTrue(!main.isFinishing)
    }

    @Test
    fun backOnHomeAsksBeforeExiting() {
        val main = startApp()
        main.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(!main.isFinishing)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun premiumOpensOnceACalendarDayForFreeUsers() {
        // Built directly, without startApp, so its premium launch is not cleared. A later start on
        // the same day must then start nothing.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PremiumActivity::class.java.name, startedClass(first))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(startedClass(again))

        // Yesterday in the yyyyMMdd form, 86,400,000 ms (one day) back from now. With the previous
        // day stored under LAST_LAUNCH_DATE, the next start opens the premium screen again.
        val yesterday = SimpleDateFormat("yyyyMMdd").format(Date(System.currentTimeMillis() - 86_400_000L))
        app.getSharedPreferences("launchonceaday", Context.MODE_PRIVATE).edit()
            .putString("LAST_LAUNCH_DATE", yesterday).commit()
        val nextDay = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PremiumActivity::class.java.name, startedClass(nextDay))
    }
}
