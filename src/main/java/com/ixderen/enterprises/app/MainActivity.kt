/*
 * Loads one website in a full-screen WebView hosted in Compose, or shows a retry screen when no
 * network is active. The composable's view factory passes the main WebView back to the activity,
 * so the system back button can step through web history before leaving. Pages that open new
 * windows get child WebViews stacked over the main one in the same FrameLayout. A child is removed
 * and destroyed when its page closes it.
 */
package com.ixderen.enterprises.app

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

class MainActivity : ComponentActivity() {
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The network is checked only on first composition and on each Retry tap; going
            // offline later does not switch screens.
            var online by remember { mutableStateOf(isOnline()) }
            // The factory sets the field only when the WebView is created, so back stays inactive
            // until the web screen has been shown.
            if (online) WebScreen(provideWebViewToActivity = { webView = it })
            else NoInternetScreen(onRetry = { online = isOnline() })
        }
        onBackPressedDispatcher.addCallback(this) {
            if (webView?.canGoBack() == true) webView?.goBack()
            else {
                // Disabling this callback first lets the dispatcher fall through to the default
                // handling (finishing the activity) instead of calling this callback again;
                // re-enabling keeps it active if the activity stays open.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
    }

    /**
     * A non-null default network means some connection exists, not that the site can be reached.
     */
    private fun isOnline() = getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
}

@Composable
fun NoInternetScreen(onRetry: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "⚠️ No Internet Connection", modifier = Modifier.padding(8.dp))
            Button(onClick = onRetry) { Text("Retry") }
        }
    }
}

@Composable
fun WebScreen(
    provideWebViewToActivity: (WebView) -> Unit
) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            val parentLayout = FrameLayout(context)
            val mainWebView = WebView(context)
            provideWebViewToActivity(mainWebView)

            mainWebView.settings.javaScriptEnabled = true
            mainWebView.settings.domStorageEnabled = true
            mainWebView.settings.setSupportMultipleWindows(true)
            mainWebView.settings.javaScriptCanOpenWindowsAutomatically = true
            mainWebView.settings.loadWithOverviewMode = true
            mainWebView.settings.useWideViewPort = true

            mainWebView.webViewClient = object : WebViewClient() {
                // Returning true tells the WebView not to load the URL itself. http and https URLs
                // are loaded here in the same view. Any other scheme is parsed into an Intent and
                // handed to the system, and runCatching drops parse or launch failures.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // keep web navigation inside the WebView
                    val url = request?.url.toString()
                    if (url.startsWith("http")) view?.loadUrl(url)
                    else runCatching { context.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME)) }
                    return true
                }

                // The script runs once and then every 500 ms. It stops when attempts passes 10, so
                // there are 11 timed runs, about 5.5 seconds. Matching uses uppercased innerText,
                // so any letter case is caught.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // hide the page's "skip to" bars, retrying for a few seconds
                    val js = """javascript:(function() {
    function hideSkipBars() {
        try {
            var allEls = document.querySelectorAll("body *");
            for (var i = 0; i < allEls.length; i++) {
                var el = allEls[i];
                var t = (el.innerText || "").toUpperCase();
                if (
                    t.includes("SKIP TO NAVIGATION") ||
                    t.includes("SKIP TO MAIN CONTENT")
                ) {
                    el.style.display = "none";
                }
            }
            document.body.style.marginTop = "0px";
            document.body.style.paddingTop = "0px";
        } catch(e) {}
    }
    hideSkipBars();
    var attempts = 0;
    var killer = setInterval(function() {
        hideSkipBars();
        attempts++;
        if (attempts > 10) clearInterval(killer);
    }, 500);
})();"""
                    // A javascript: URL runs the script in the page that just finished loading.
                    view?.loadUrl(js)
                }
            }

            // Setup Window Interception
            mainWebView.webChromeClient = object : WebChromeClient() {
                // This is called because multiple windows are enabled, for example when a page
                // calls window.open. Returning true with a WebView set on the transport accepts
                // the new window.
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    val childWebView = WebView(context)
                    childWebView.settings.javaScriptEnabled = true
                    childWebView.settings.domStorageEnabled = true
                    // A plain WebViewClient keeps this child's navigation inside the child view,
                    // apart from the main view's URL handling.
                    childWebView.webViewClient = WebViewClient()
                    childWebView.webChromeClient = object : WebChromeClient() {
                        override fun onCloseWindow(window: WebView?) {
                            // The child is removed from the layout before it is destroyed, and the
                            // main WebView underneath shows again.
                            parentLayout.removeView(window)
                            window?.destroy()
                        }
                    }
                    
                    // It is added after the main WebView, so it is drawn on top of it.
                    parentLayout.addView(childWebView, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ))
                    
                    val transport = resultMsg?.obj as? WebView.WebViewTransport
                    transport?.webView = childWebView
                    // Sending the message hands the child to the WebView, which then loads the new
                    // window's content in it.
                    resultMsg?.sendToTarget()
                    return true
                }
            }

            mainWebView.loadUrl("https://www.shop.example/")
            parentLayout.addView(mainWebView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            parentLayout
        }
    )
}
