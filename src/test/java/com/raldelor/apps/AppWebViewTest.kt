/*
 * Robolectric tests start MainActivity, which hosts the AppWebView composable, then locate its
 * WebView in the view tree and call that WebView's clients and listeners directly. Results are
 * read from Robolectric shadows (reload counts, loaded URLs, started activities, DownloadManager
 * requests, logs) and from Compose semantics nodes. launch must run before any use of activity or
 * webView. Work that AppWebView posts to the WebView runs only when the main looper is idled, so
 * tests call idle between a trigger and a reload assertion.
 */
package com.raldelor.apps

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.net.http.SslCertificate
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.NestedScrollingParent3
import androidx.core.view.ViewCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Gives the host's active network the INTERNET capability, as a phone that is online has. */
internal fun bringNetworkUp() {
    // The capability is set on the shadow's current active network; launch(online = false) skips
    // this, so the cache mode and offline banner follow the host's default capabilities.
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    val caps = NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * Depth-first search that returns the first WebView found, or null when the tree has none.
 */
internal fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

@RunWith(AndroidJUnit4::class)
class AppWebViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Reassigned after a renderer crash, because a new key makes AppWebView build a new WebView.
     */
    private lateinit var webView: WebView

    /**
     * LinearProgressIndicator is composed only while progress is in 1..99, so this node exists
     * exactly when the bar is shown.
     */
    private val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    /** Starts MainActivity as the phone does, with a network that has INTERNET unless offline. */
    private fun launch(online: Boolean = true) {
        // Connectivity must be set before launch, because the WebView factory picks the cache mode
        // once, when it runs.
        if (online) bringNetworkUp()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        // Waiting lets the AndroidView factory run and attach the WebView before the search.
        compose.waitForIdle()
        webView = findWebView(activity.window.decorView)!!
    }

    @After
    fun closeActivity() {
        // The guard skips closing when a test failed before launch ran.
        if (::scenario.isInitialized) scenario.close()
    }

    /** Runs what was posted to the WebView, then lets Compose settle. */
    private fun idle() {
        // Reloads are posted to the WebView, so they are counted only after the main looper runs
        // them.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * The count is cumulative, so tests compare against a value taken just before the action.
     */
    private fun reloads() = shadowOf(webView).reloadInvocations

    /**
     * Only isForMainFrame matters to the error callbacks; the other members just satisfy the
     * interface.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(webView.url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The touch listener reads only the action and y, so x and the times are fixed.
     */
    private fun touch(action: Int, y: Float) =
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))

    @Test
    fun opensHomePageWithProgressAndStuckLoadFallback() {
        launch()
        // The factory already took the pre-warmed WebView, so a second take gives null.
        assertNull(activity.takePreWarmedWebView())
        assertEquals(activity.getString(R.string.home_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.startsWith("Mozilla/5.0 (Windows NT 10.0"))
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).assertDoesNotExist()

        val before = reloads()
        // Advancing the Compose clock by 8000 ms lets the stuck-load check run; progress is still
        // 0, so exactly one reload follows.
        compose.mainClock.advanceTimeBy(8_000)
        idle()
        assertEquals(before + 1, reloads())

        // 50 differs from 0 by at least 5, so it is stored and shows the bar.
        webView.webChromeClient!!.onProgressChanged(webView, 50)
        compose.onNode(progressBar).assertExists()
        webView.webViewClient.onPageFinished(webView, webView.url)
        compose.onNode(progressBar).assertDoesNotExist()
        // After onPageFinished set 100, the change to 20 is 80, so it is stored and the bar
        // returns.
        webView.webChromeClient!!.onProgressChanged(webView, 20)
        compose.onNode(progressBar).assertExists()

        scenario.close()
        // Closing disposes the composition, which destroys the WebView.
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun pullDownReloads() {
        launch()
        val before = reloads()
        // The SwipeRefresh gesture: Compose passes on nested scroll only from a view that has it
        // enabled, which the phone's WebView does not; here the page reports a pull down as one.
        webView.isNestedScrollingEnabled = true
        // The AndroidView holder is the nested-scrolling parent that hands scroll events on to
        // SwipeRefresh.
        val holder = webView.parent as NestedScrollingParent3
        holder.onStartNestedScroll(webView, webView, View.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH)
        // A dyUnconsumed of -1000 is a pull down past the top; the pre-fling then ends the drag,
        // and SwipeRefresh calls onRefresh.
        holder.onNestedScroll(webView, 0, 0, 0, -1000, ViewCompat.TYPE_TOUCH, IntArray(2))
        holder.onNestedPreFling(webView, 0f, 0f)
        idle()
        assertEquals(before + 1, reloads())

        // The touch path: down at the top, then a move more than 150 px lower.
        webView.webViewClient.onPageFinished(webView, webView.url)
        // onPageFinished just above cleared isRefreshing, which the touch listener requires to be
        // false before it reloads.
        touch(MotionEvent.ACTION_DOWN, 10f)
        // 100 - 10 = 90 is below the 150 threshold, so no reload.
        touch(MotionEvent.ACTION_MOVE, 100f)
        idle()
        assertEquals(before + 1, reloads())
        // 200 - 10 = 190 exceeds 150 with scrollY 0, so one reload is posted.
        touch(MotionEvent.ACTION_MOVE, 200f)
        idle()
        assertEquals(before + 2, reloads())
    }

    @Test
    fun backGoesBackThenAsksBeforeExit() {
        launch()
        val home = webView.url!!
        // Two history entries make canGoBack true for the first back press.
        shadowOf(webView).pushEntryToHistory(home)
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8080/next")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(home, webView.url)

        // With no history left, back opens the exit dialog instead.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Exit app").assertExists()
        compose.onNodeWithText(activity.getString(R.string.stay)).performClick()
        compose.onNodeWithText("Exit app").assertDoesNotExist()
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(activity.getString(R.string.exit_app)).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadFailuresShowOverlayAndReload() {
        launch()
        val client = webView.webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A sub-frame failure is ignored, so no overlay appears.
        client.onReceivedError(webView, request(mainFrame = false), error)
        compose.onNodeWithText("Failed to load page").assertDoesNotExist()

        client.onReceivedError(webView, request(mainFrame = true), error)
        // loadFailed keeps the error through this onPageFinished.
        client.onPageFinished(webView, webView.url)
        compose.onNodeWithText("net::ERR_NAME_NOT_RESOLVED").assertExists()
        val before = reloads()
        // Retry clears the message first, so the overlay goes away before the reload.
        compose.onNodeWithText("Retry").performClick()
        compose.onNodeWithText("Failed to load page").assertDoesNotExist()
        assertEquals(before + 1, reloads())

        client.onReceivedHttpError(webView, request(mainFrame = true), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        client.onPageFinished(webView, webView.url)
        compose.onNodeWithText("HTTP 404 Not Found").assertExists()
        // A second onPageFinished, with no new failure, clears the error.
        client.onPageFinished(webView, webView.url)
        compose.onNodeWithText("HTTP 404 Not Found").assertDoesNotExist()

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, webView.url))
        // The message shows primaryError as a number, and the handler is always cancelled.
        compose.onNodeWithText("SSL error: 3").assertExists()
        assertTrue(cancelled)

        // Loading the page first gives the WebView a current URL, which onRenderProcessGone stores
        // as the reload target.
        webView.loadUrl("http://127.0.0.1:8080/next")
        val dead = webView
        assertTrue(client.onRenderProcessGone(dead, null))
        // Idling recomposes with the incremented key, which builds and loads the replacement
        // WebView.
        idle()
        webView = findWebView(activity.window.decorView)!!
        assertTrue(webView !== dead && shadowOf(dead).wasDestroyCalled())
        assertEquals("http://127.0.0.1:8080/next", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun offlineShowsBannerAndLoadsCacheFirst() {
        launch(online = false)
        // The banner text spans two lines, so only a substring is matched.
        compose.onNodeWithText("You are offline.", substring = true).assertExists()
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
    }

    @Test
    fun uploadAnswersThePageWithPickedFilesPhotoOrNull() {
        launch()
        // A resolvable camera activity makes AppWebView create the photo file and add the capture
        // intent.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val answers = mutableListOf<Array<Uri>?>()
        var accept = "image/*"
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        fun choose(): Intent {
            // Each call must return true, meaning the activity now owns the callback.
            assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, { answers.add(it) }, params))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        fun photoOf(chooser: Intent): Uri {
            val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
            return capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        }

        val chooser = choose()
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("image/*", picker.type)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals("com.raldelor.apps.fileprovider", photoOf(chooser).authority)
        val picked = arrayOf(Uri.parse("content://docs/1"), Uri.parse("content://docs/2"))
        val result = Intent().apply { clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) } }
        // Multiple picked items arrive as clipData, which the launcher checks first.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result)
        assertArrayEquals(picked, answers.last())

        val cameraChooser = choose()
        // With no data, the launcher answers with the photo file of the latest chooser, the same
        // Uri as its EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(cameraChooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photoOf(cameraChooser)), answers.last())

        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        // Three results give three answers; the launcher clears the callback after each, so
        // replacing it adds no extra null.
        assertEquals(3, answers.size)
        assertNull(answers.last())

        // An extension is turned into a MIME type through MimeTypeMap before it becomes the
        // picker's type.
        accept = ".pdf"
        val pdfChooser = choose()
        assertEquals("application/pdf", pdfChooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
    }

    @Test
    fun downloadIsHandedToDownloadManager() {
        launch()
        val url = "http://127.0.0.1:8080/files/report.pdf"
        CookieManager.getInstance().setCookie(url, "session=abc")
        shadowOf(webView).downloadListener.onDownloadStart(url, "TestAgent/1.0", "attachment; filename=report.pdf", "application/pdf", 42)
        // A blob URL is not a network URL, so the listener returns before enqueuing anything.
        shadowOf(webView).downloadListener.onDownloadStart("blob:http://127.0.0.1:8080/1", "TestAgent/1.0", "", "text/plain", 2)
        val dm = activity.getSystemService(DownloadManager::class.java)!!
        assertEquals(1, shadowOf(dm).requestCount)
        val request = shadowOf(shadowOf(dm).getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent/1.0" })
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session=abc" })
        val destination = request.destination.path!!
        // guessFileName takes the name from Content-Disposition.
        assertTrue(destination, destination.endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"))
    }

    @Test
    fun consoleMessagesAreLogged() {
        launch()
        webView.webChromeClient!!.onConsoleMessage(ConsoleMessage("hello", "http://127.0.0.1:8080/app.js", 7, ConsoleMessage.MessageLevel.LOG))
        // The log line joins message, source and line number as "message -- source:line".
        assertEquals("hello -- http://127.0.0.1:8080/app.js:7", ShadowLog.getLogsForTag("WebViewConsole").last().msg)
    }
}
