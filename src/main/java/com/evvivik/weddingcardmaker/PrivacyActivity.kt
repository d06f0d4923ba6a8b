/*
 * Shows a web page in a WebView that is built in code and used as the whole screen. JavaScript is
 * turned on, and any load error appears as a short toast with the error description.
 */
package com.evvivik.weddingcardmaker

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

class PrivacyActivity : AppCompatActivity() {

    private lateinit var mWebview : WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        mWebview = WebView(this)


        mWebview .settings.javaScriptEnabled = true


        // Inside the anonymous WebViewClient, `this` means the client, so the Activity is kept
        // here as the Context for the toast.
        val activity = this

        mWebview.webViewClient = object : WebViewClient() {

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show()
            }

            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                // On API 23 and up this overload receives the error, and it passes the code,
                // description and URL to the older overload so both paths show the same toast.
                onReceivedError(view, rerr.errorCode, rerr.description.toString(), req.url.toString())
            }
        }

        // Loading starts before the view is attached, and setContentView then puts the same
        // WebView on screen.
        mWebview.loadUrl("https://privacy-policy.example/home")
        setContentView(mWebview)


    }
}
