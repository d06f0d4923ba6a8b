/*
 * Runs a screen that sells and restores the one-time in-app product "wedding_lifetime_premium"
 * through the Play Billing library and records the outcome in the nilavaram field of the Profile
 * row with the highest id. onCreate loads that profile, builds a BillingClient wired to
 * purchasesUpdatedListener and calls getPrice. The purchase button, onResume and the restore link
 * each reach the billing service. Their purchases go to HandlePurchase or are checked in place,
 * and then "kaasu" or "ilavasam" is saved on the profile. statustextview reports each outcome, and
 * the green and red helpers post their changes through runOnUiThread.
 */
package com.evvivik.weddingcardmaker

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.activeandroid.query.Select
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList
import java.util.concurrent.Executors

/**
 * Screen for buying or restoring the premium product, declared open so it can be subclassed.
 */
open class TemplatePortraitPremiumActivity : AppCompatActivity() {

    /**
     * Built in onCreate with purchasesUpdatedListener. restorePurchases replaces it with its own
     * client, and onDestroy ends whichever client is held at that time.
     */
    private var billingClient: BillingClient? = null
    private var purchasebutton: Button?=null
    private var closebutton:ImageView? =null
    private var statustextview: TextView?=null
    private var pricedisplay: TextView?=null
    /**
     * Formatted price of the one-time offer. It is written on the billing callback thread and read
     * inside the runOnUiThread block that fills pricedisplay.
     */
    var myprice:String?=null
    private var restorepurchaselink: TextView? = null
    /**
     * Loaded once in onCreate. Every write sets nilavaram through a safe call and then saves with
     * profile!!, so it must be loaded before any billing result arrives.
     */
    var profile:Profile?=null

    companion object {

        private const val TAG = "MyLOGCheck"
    }

    /**
     * Receives the results of launchBillingFlow for the client built in onCreate. Only an OK
     * result with a non-null list reaches HandlePurchase, once per purchase. Each listed error
     * code maps to its own status string. Codes not listed here, and OK with a null list, leave
     * the status text unchanged.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                HandlePurchase(purchase)
            }
        } else {
            // Handle any other error codes.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                statustextview!!.setText(getString(R.string.alreadyboughtpremium))
            }

            else if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                statustextview!!.setText(getString(R.string.featurenotsupported))
            }

            else if(billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                statustextview!!.setText(getString(R.string.billingunavailable))
            }
            else if(billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                statustextview!!.setText(getString(R.string.usercancelled))
            }

            else if(billingResult.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                statustextview!!.setText(getString(R.string.developererror))
            }
            else if(billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                statustextview!!.setText(getString(R.string.itemunavailable))
            }
            else if(billingResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
                statustextview!!.setText(getString(R.string.networkerror))
            }
            else if(billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                statustextview!!.setText(getString(R.string.servicedisconnected))
            }
        }
    }

    /**
     * The order matters: views are looked up and the profile is loaded before the billing client
     * exists, because its callbacks write to both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        purchasebutton = findViewById(R.id.purchasebutton)
        statustextview = findViewById(R.id.statustv)
        pricedisplay = findViewById(R.id.pricedisplaytext)
        closebutton = findViewById(R.id.closebutton)
        // The lookup below expects at least one Profile row. Ordering by "id DESC" makes
        // executeSingle return the newest row, and its id is then used to fetch that row.
        restorepurchaselink = findViewById(R.id.restorepurchaselink)

        // Get the latest profile from the database
        val maxId = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id

        // Retrieve the profile with the specific ID
        profile = Select().from(Profile::class.java).where("id = ?", maxId).executeSingle<Profile>()

       // enablePendingPurchases lets the library deliver purchases in the PENDING state, which
       // HandlePurchase reports to the user.
       billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()

        // Fetches and shows the price as soon as the client exists, independent of any button
        // press.
        getPrice()


        // Back-press callback, registered disabled and with no action
        onBackPressedDispatcher.addCallback(this, false) {

        }

        purchasebutton?.setOnClickListener { view ->
            PurchaseButtonClick(view)
        }

        closebutton?.setOnClickListener {
            // Opens TemplatePortraitChooserActivity and finishes this screen so it does not stay
            // behind in the back stack.
            startActivity(Intent(this, TemplatePortraitChooserActivity::class.java))
            finish()
        }

        restorepurchaselink?.setOnClickListener {
            restorePurchases()
        }


    }

    /**
     * Connects the client. Only when setup returns OK does it query product details on a new
     * single-thread executor. For each returned product it shows the one-time formatted price
     * followed by R.string.only, so "$4.99" becomes "$4.99 " plus that string. If setup fails or
     * the list comes back empty, pricedisplay keeps its layout text.
     */
    private fun getPrice() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. Query the product details here.

                    val tempactivity = this@TemplatePortraitPremiumActivity

                    val tempexe = Executors.newSingleThreadExecutor()

                    tempexe.execute {

                        val queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                .setProductList(
                                    ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId("wedding_lifetime_premium")
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()))
                                .build()

                        // The result code passed to this callback is not checked, so the loop
                        // simply runs over whatever list is returned.
                        billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                            // process returned productDetailsList
                            for (productDetails in productDetailsList)
                            {

                                val productDetailsParamsList = ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()

                                )

                                // Offer details belong to one-time (INAPP) products. When they are
                                // absent, myprice becomes null.
                                val offerDetails: ProductDetails.OneTimePurchaseOfferDetails? =
                                    productDetails.getOneTimePurchaseOfferDetails()

                                myprice = offerDetails?.getFormattedPrice()

                                // View updates must run on the main thread, and this callback does
                                // not run there.
                                tempactivity.runOnUiThread()
                                {
                                    // run on main thread

                                    try { Thread.sleep(100)
                                         } catch (e: InterruptedException) { e.printStackTrace() }
                                    pricedisplay!!.setText(myprice + " " + getString(R.string.only))

                                }

                            }

                            }
                        }
                }
            }

            // Retries startConnection once with a listener that does nothing. A reconnect restores
            // the connection but does not fetch the price again.
            override fun onBillingServiceDisconnected() {
                // Try to restart the connection by calling the startConnection() method.
                billingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
            }
        })
    }


       /**
        * Decides entitlement from a purchase's state. A PURCHASED purchase with a failing
        * signature saves "ilavasam" and stops. A valid but unacknowledged one is acknowledged
        * first, and only an OK acknowledgement saves "kaasu" and shows the green message. A valid,
        * already acknowledged one saves "kaasu" at once. PENDING and UNSPECIFIED_STATE only change
        * the status text and leave the profile untouched.
        */
       fun HandlePurchase(purchase: Purchase){

           Log.e(TAG, purchase.purchaseState.toString())

           if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

               val purchasejson = purchase.originalJson
               val purchasesig = purchase.signature

               // Checks the purchase's original JSON against its signature through
               // verfiyValidSignature before any entitlement is granted.
               if (!verfiyValidSignature(purchasejson, purchasesig)) {
                   // Invalid purchase
                   profile?.nilavaram = "ilavasam"
                   profile!!.save()

                   return

               }

// else purchase is valid
//if purchase is not acknowledged, acknowledge it
               if (!purchase.isAcknowledged) {
                   Log.e(ContentValues.TAG, "This Purchase is not Acknowleged  -  Portrait Premium Activity")

                   // Play refunds purchases that stay unacknowledged for three days, so
                   // acknowledgement has to succeed before the grant counts.
                   val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                       .setPurchaseToken(purchase.purchaseToken)
                       .build()
                   // The acknowledgement reply arrives asynchronously. A non-OK reply leaves both
                   // the profile and the status text unchanged.
                   billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                       if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                           Log.e(
                               ContentValues.TAG,
                               "This Purchase is Acknowleged from Portrait Premium Activity"
                           )

                           // Goes through updateTextViewGreen because this callback is not on the
                           // main thread.
                           updateTextViewGreen(getString(R.string.youarepremiumuser))

                           // change profile value is Premium

                           profile?.nilavaram = "kaasu"
                           profile!!.save()
                       }
                   }
               } else {
                   //Grant entitlement to the user.
                   Log.e(TAG, "Already Bought Premium")
                   // This branch also covers repeat deliveries, such as the one from
                   // queryPurchases on every onResume, so the saved value stays "kaasu".
                   statustextview!!.setText(R.string.alreadyboughtpremium)

                   // change profile value is Premium
                   profile?.nilavaram = "kaasu"
                   profile!!.save()


               }


           }
          else if(purchase.purchaseState == Purchase.PurchaseState.PENDING) {
               // here purchase are in pending state
               // let the user know their product will be delivered once payment is recieved
               Log.e(TAG, "Purchase Pending")
               statustextview!!.setText(R.string.pendingpurchase)
           }
          else if(purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
               statustextview!!.setText(R.string.unspecifiedpurchase)
           }
       }





    /**
     * Delegates to Security.verifyPurchase. Any exception it throws is turned into false, so a
     * check that fails to run counts as an invalid signature.
     */
    private fun verfiyValidSignature(signedSata: String, signature: String):Boolean {

        return try {
            return Security.verifyPurchase(signedSata, signature)
        } catch (e: Exception) {
            false
        }

    }



    /**
     * Opens a new connection on every click. Once setup finishes, whatever the result code, it
     * queries the product and launches the billing flow for each returned product.
     */
    private fun PurchaseButtonClick(view: View){

        // Start the connection after initializing the billing client
        billingClient!!.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {

                val productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()

                        // to fetch the product details we initialize the query params first we provide the
                        // product Id to it.product type and build
                        .setProductId("wedding_lifetime_premium").setProductType(BillingClient.ProductType.INAPP).build()
                )

                val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

                billingClient!!.queryProductDetailsAsync(

                    queryProductDetailsParams

                ) { billingResult, productDetailsList ->

                    for (productDetails in productDetailsList) {
                        val productDetailsParamsList =
                            ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails)
                                    //just one time purchase we dont work on offers so we dont set any offers.
                                    .build()
                            )
                        //Now billingFlowParams variable has our product info & details (since now billingClient has the information of our product)

                        val billingFlowParams =
                            BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build()

                        // The flow needs the activity to show its UI. The outcome is not returned
                        // here; it goes to the listener of the client that launched the flow.
                        billingClient!!.launchBillingFlow(this@TemplatePortraitPremiumActivity, billingFlowParams)
                    }
                }
              }
            override fun onBillingServiceDisconnected() {
            }
        })

    }


    /**
     * Asks the service for owned INAPP purchases and sends each one to HandlePurchase when the
     * query succeeds. That way, purchases finished away from this screen, or pending ones that
     * have since completed, get verified, acknowledged and saved.
     */
    fun queryPurchases() {
        if (!billingClient!!.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }
        Log.e(TAG, "queryPurchases: Process Started")
        billingClient!!.queryPurchasesAsync(

            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

        )

        { billingResult, mutableList ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            {
                //code 0 is oK
                for (purchase in mutableList)
                {
                    HandlePurchase(purchase)
                }
            }
             }
     }

    /**
     * Builds a separate client whose listener ignores updates and stores it in billingClient so
     * that onDestroy ends it. After a successful query, ownership decides the profile value and
     * the message color. Unlike HandlePurchase, this path never acknowledges purchases. If setup
     * or the query fails, nothing is saved or shown.
     */
    private fun restorePurchases() {
        val finalBillingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult, list -> }
            .build()
        billingClient = finalBillingClient

        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                    finalBillingClient.queryPurchasesAsync(params) { responseBillingResult, purchases ->
                        if (responseBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // True only if some purchase is PURCHASED, lists
                            // "wedding_lifetime_premium" and passes signature verification.
                            // Because any short-circuits, only matching purchases get their
                            // signature checked. A purchase that is still PENDING therefore gives
                            // false, which saves "ilavasam" and shows the red message.
                            val ownsPremium = purchases.any { purchase ->
                                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    purchase.products.contains("wedding_lifetime_premium") &&
                                    verfiyValidSignature(purchase.originalJson, purchase.signature)
                            }
                            if (ownsPremium) {
                                Log.e(TAG, "Purchase found.")
                                profile?.nilavaram = "kaasu"
                                profile!!.save()
                                updateTextViewGreen(getString(R.string.successfullyrestored))
                            } else {
                                Log.e(TAG, "No Purchase Found.")
                                profile?.nilavaram = "ilavasam"
                                profile!!.save()
                                updateTextViewRed(getString(R.string.nopurchasefound))
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })


    }




    /**
     * Callers include billing callbacks off the main thread, so the text and color are set inside
     * runOnUiThread.
     */
    @SuppressLint("SetTextI18n")
    fun updateTextViewGreen(text: String) {
        runOnUiThread {
            statustextview!!.text = text
            statustextview!!.setTextColor(ContextCompat.getColor(applicationContext, R.color.green))
        }
    }

    /**
     * Same as updateTextViewGreen but uses R.color.dark_red, and it is used when the restore finds
     * no owned premium.
     */
    fun updateTextViewRed(text: String) {
        runOnUiThread {
            statustextview!!.text = text
            statustextview!!.setTextColor(ContextCompat.getColor(applicationContext, R.color.dark_red))
        }
    }

    /**
     * Ends the connection of whichever client billingClient holds at this point. The safe call
     * skips this when no client was ever built.
     */
    override fun onDestroy() {
        super.onDestroy()
        billingClient?.endConnection()
    }

    /**
     * Runs after onCreate and on every return to the screen, so owned purchases are processed each
     * time it becomes visible.
     */
    override fun onResume() {
        super.onResume()
        queryPurchases()
    }

}
