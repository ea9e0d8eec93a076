/*
 * Robolectric tests that launch the app's launcher activity with the shadow network set online or
 * offline, then inspect what the activity built. Helpers walk the decor view tree to find WebViews
 * and the single Compose root, whose semantics nodes give the visible text and the click action
 * used to retry. Each test builds a fresh activity through start() and then drives the WebView's
 * client callbacks through its shadow to check page loading, link handling, injected script, popup
 * windows and back navigation.
 */
package com.ixderen.enterprises.app

import android.content.pm.PackageManager.GET_PERMISSIONS
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * URL every online launch is expected to load first; cart is a page on the same site.
     */
    private val shop = "https://www.shop.example/"
    private val cart = shop + "cart"
    private val app = RuntimeEnvironment.getApplication()
    private val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * The network state is set before setup() so the activity sees it at launch; the assertion
     * also fails every test if the launcher intent stops resolving to MainActivity.
     */
    private fun start(online: Boolean = true): MainActivity {
        network.setDefaultNetworkActive(online)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Pre-order depth-first walk, each parent before its children in child order; the popups test
     * relies on this order, e.g. [container, web, child].
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    private fun webViews(a: MainActivity) = views(a.window.decorView).filterIsInstance<WebView>()

    /**
     * single() fails unless exactly one Compose root is in the tree.
     */
    private fun screen(a: MainActivity) =
        views(a.window.decorView).filterIsInstance<ViewRootForTest>().single().semanticsOwner.getAllSemanticsNodes(false)

    private fun texts(a: MainActivity) = screen(a).mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }

    /**
     * Clicks the first node that has an OnClick action, then idles the main looper so
     * recomposition and posted work finish before any assertion.
     */
    private fun retry(a: MainActivity) {
        screen(a).firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick) }.action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun web() = webViews(start()).single()

    @Test fun startOnline() {
        val web = web()
        assertEquals(shop, shadowOf(web).lastLoadedUrl)
        val permissions = app.packageManager.getPackageInfo(app.packageName, GET_PERMISSIONS).requestedPermissions
        // Compared as an ordered list, so an extra or reordered permission fails.
        assertEquals(listOf("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"), permissions!!.toList())
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && supportMultipleWindows() &&
                javaScriptCanOpenWindowsAutomatically && loadWithOverviewMode && useWideViewPort)
        }
    }

    @Test fun startOffline() {
        val a = start(false)
        assertEquals(listOf("⚠️ No Internet Connection", "Retry"), texts(a))
        assertTrue(webViews(a).isEmpty())
    }

    @Test fun retryChecksAgain() {
        val a = start(false)
        // While still offline, a retry must leave the retry screen up; only the second retry,
        // after the network goes active, may create the WebView.
        retry(a)
        assertTrue(texts(a).contains("Retry") && webViews(a).isEmpty())
        network.setDefaultNetworkActive(true)
        retry(a)
        assertEquals(shop, shadowOf(webViews(a).single()).lastLoadedUrl)
    }

    @Test fun linksStayInTheApp() {
        val web = web()
        // Both URLs must be claimed by the client: the same-site cart URL is loaded in the
        // WebView, while the tel: link is sent out as an activity intent.
        for (url in listOf(cart, "tel:1")) {
            // only getUrl() is read
            val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) }
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request as WebResourceRequest))
        }
        assertEquals(cart, shadowOf(web).lastLoadedUrl)
        assertEquals("tel:1", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun skipBarsHidden() {
        val web = web()
        shadowOf(web).webViewClient.onPageFinished(web, shop)
        // The script is injected through loadUrl with a javascript: URL, so it shows up as the
        // last loaded URL.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:(function() {\n    function hideSkipBars()"))
    }

    @Test fun popups() {
        val web = web()
        val transport = web.WebViewTransport()
        // The created child WebView must be handed back through the transport and added after the
        // main WebView in the same parent; closing it must remove it and destroy it.
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val child = transport.webView
        assertEquals(listOf(web.parent, web, child), views(web.parent as View))
        shadowOf(child).webChromeClient.onCloseWindow(child)
        assertTrue(views(web.parent as View) == listOf(web.parent, web) && shadowOf(child).wasDestroyCalled())
    }

    @Test fun back() {
        val a = start()
        val web = shadowOf(webViews(a).single())
        web.pushEntryToHistory(shop)
        web.pushEntryToHistory(cart)
        // With two history entries the first press goes back in the WebView; afterwards nothing is
        // left to go back to, so the second press finishes the activity without another goBack.
        a.onBackPressed()
        assertTrue(web.goBackInvocations == 1 && !a.isFinishing)
        a.onBackPressed()
        assertTrue(web.goBackInvocations == 1 && a.isFinishing)
    }
}
