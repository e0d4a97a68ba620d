package com.raldelor.apps

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import kotlinx.coroutines.delay

private const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

@Composable
fun AppWebView(url: String, modifier: Modifier = Modifier) {
    val progress = remember { mutableStateOf(0) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Set by a main-frame failure, so that the failed load's own onPageFinished keeps its error shown
    val loadFailed = remember { mutableStateOf(false) }
    // Swipe refresh state
    val isRefreshing = remember { mutableStateOf(false) }

    // Keep a reference to the WebView to support pull-to-refresh reload
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // A new key makes a new WebView, which loads reloadUrl; both change when a renderer is gone
    val webViewKey = remember { mutableStateOf(0) }
    val reloadUrl = remember { mutableStateOf(url) }
    // controller to show exit dialog on back press
    val showExitDialog = remember { mutableStateOf(false) }

    // Exit only finishes the screen when this context is a ComponentActivity; otherwise the dialog
    // just closes.
    val context = LocalContext.current

    // Destroy the WebView when AppWebView is disposed
    DisposableEffect(Unit) {
        onDispose {
            // The WebView is destroyed here even when it came from the pre-warmed slot, so it is
            // never handed back for reuse. Any later access through webViewRef must tolerate a
            // destroyed instance.
            webViewRef.value?.destroy()
        }
    }

    Box(modifier = modifier) {
        // Handle back presses: if WebView can goBack then go back, otherwise show exit confirmation
        BackHandler(enabled = true) {
            val w = webViewRef.value
            // Back navigates inside the WebView history first; the exit dialog appears only when
            // no history is left or no WebView exists.
            if (w != null && w.canGoBack()) {
                try { w.goBack() } catch (_: Exception) { /* ignore */ }
            } else {
                // show exit dialog
                showExitDialog.value = true
            }
        }

        if (showExitDialog.value) {
            AlertDialog(
                onDismissRequest = { showExitDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        showExitDialog.value = false
                        try { (context as? ComponentActivity)?.finish() } catch (_: Exception) { /* ignore */ }
                    }) { Text(text = stringResource(id = R.string.exit_app)) }
                },
                dismissButton = {
                    TextButton(onClick = { showExitDialog.value = false }) { Text(text = stringResource(id = R.string.stay)) }
                },
                title = { Text(text = "Exit app") },
                text = { Text(text = "Do you want to exit the app?") }
            )
         }
        // The spinner follows isRefreshing, which is cleared by onPageFinished, by main-frame
        // errors, or by progress reaching 100.
        val swipeRefreshState = rememberSwipeRefreshState(isRefreshing.value)

        SwipeRefresh(
            state = swipeRefreshState,
            onRefresh = {
                isRefreshing.value = true
                // reload through the WebView's message queue
                webViewRef.value?.post {
                    try {
                        webViewRef.value?.reload()
                    } catch (_: Exception) {
                        // swallow any reload exceptions
                    }
                }
            }
        ) {
            // The factory runs once per AndroidView. Settings, including the cache mode chosen
            // from connectivity, are not re-applied later.
            key(webViewKey.value) {
            AndroidView(
                factory = { ctx ->
                    // Prefer the pre-warmed WebView instance if one is available.
                    val preWarmed = (ctx as? MainActivity)?.takePreWarmedWebView()
                    val webView = preWarmed ?: WebView(ctx)
                    webViewRef.value = webView
                    // Paint a white background while the page renders
                    webView.setBackgroundColor(android.graphics.Color.WHITE)
                    // Attach touch listener for pull-to-refresh: detect scroll at very top and a downward swipe
                    var touchStartY = 0f
                    webView.setOnTouchListener { v, event ->
                        try {
                            when (event.action) {
                                // touchStartY is a local captured by the listener, so each WebView
                                // keeps its own start point.
                                android.view.MotionEvent.ACTION_DOWN -> {
                                    touchStartY = event.y
                                }
                                android.view.MotionEvent.ACTION_MOVE -> {
                                    val deltaY = event.y - touchStartY
                                    // If user is at top and pulling down more than threshold, trigger refresh
                                    if (deltaY > 150 && webView.scrollY == 0 && !isRefreshing.value) {
                                        isRefreshing.value = true
                                        // defensively post reload to the WebView's thread
                                        webView.post {
                                            try {
                                                webView.reload()
                                            } catch (_: Exception) {
                                                // ignore
                                            }
                                        }
                                        // reset the start point so the same gesture does not trigger again
                                        touchStartY = event.y
                                    }
                                }
                                // performClick keeps accessibility click handling, since this
                                // listener consumes nothing.
                                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                                    // leave state to progress tracking to finish spinner
                                    // Perform click for accessibility
                                    try { webView.performClick() } catch (_: Exception) {}
                                    // Resetting to 0 means a move without a preceding down
                                    // measures from the top edge.
                                    touchStartY = 0f
                                }
                            }
                        } catch (_: Exception) {
                            // swallow
                        }
                        // Return false so the WebView still handles the touch events for scrolling
                        false
                    }

                    val settings = webView.settings
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.builtInZoomControls = true
                    settings.displayZoomControls = false
                    // Allow wide viewports and load with overview so we can zoom out
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    // Allow file access and mixed content to support file input and mixed resources
                    settings.allowFileAccess = true
                    settings.allowContentAccess = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                    // Use cache when offline
                    settings.cacheMode = if (!isOnline(ctx)) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT

                    webView.webViewClient = object : WebViewClient() {
                        // Returning true keeps the host process alive after the renderer exits;
                        // the dead WebView can't be used again, so a new one takes its place.
                        override fun onRenderProcessGone(view: WebView?, detail: android.webkit.RenderProcessGoneDetail?): Boolean {
                            // If the renderer process crashed, recover by loading the page again in a new WebView
                            try {
                                reloadUrl.value = view?.url ?: url
                                (view?.parent as? android.view.ViewGroup)?.removeView(view)
                                view?.destroy()
                                webViewKey.value++
                            } catch (_: Exception) {
                                // swallow
                            }
                            // Return true to indicate we've handled the crash and avoid crashing the host app
                            return true
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Progress is forced to 100 here because onProgressChanged may have
                            // skipped the final steps, and 100 hides the bar.
                            progress.value = 100
                            if (!loadFailed.value) errorMessage.value = null
                            loadFailed.value = false
                            // finish refreshing
                            isRefreshing.value = false
                        }

                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: android.webkit.WebResourceError?) {
                            // Only show error UI for main-frame failures
                            if (request?.isForMainFrame == true) {
                                // A null description leaves errorMessage null, so no overlay is
                                // shown for that failure.
                                errorMessage.value = error?.description?.toString()
                                loadFailed.value = true
                                isRefreshing.value = false
                            }
                        }

                        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: android.webkit.WebResourceResponse?) {
                            if (request?.isForMainFrame == true) {
                                // Any main-frame HTTP error status shows the overlay, for example
                                // "HTTP 404 Not Found". A missing response gives "HTTP null null".
                                errorMessage.value = "HTTP ${errorResponse?.statusCode} ${errorResponse?.reasonPhrase}"
                                loadFailed.value = true
                                isRefreshing.value = false
                            }
                        }

                        // The request is always cancelled, so no page with a certificate error is
                        // loaded.
                        override fun onReceivedSslError(view: WebView?, handler: android.webkit.SslErrorHandler?, error: android.net.http.SslError?) {
                            // Report the SSL error if the view has a current URL
                            try {
                                // Without a current URL nothing is reported, but the request is
                                // still cancelled below.
                                if (view?.url != null) {
                                    // primaryError is the numeric SslError code, shown as is.
                                    errorMessage.value = "SSL error: ${error?.primaryError ?: "unknown"}"
                                    loadFailed.value = true
                                    isRefreshing.value = false
                                }
                            } catch (_: Exception) {
                                // ignore and fall through to cancelling
                            }
                            // always cancel the request
                            try { handler?.cancel() } catch (_: Exception) {}
                        }

                        // Returning false makes the WebView load every URL itself, including other
                        // hosts. No link is handed to another app.
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            // Allow all navigation
                            return false
                        }
                    }

                    webView.webChromeClient = object : WebChromeClient() {
                        // Support <input type="file"> in WebView
                        override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>?,
                            fileChooserParams: WebChromeClient.FileChooserParams?
                        ): Boolean {
                            // Returning false tells the WebView that no chooser will be shown.
                            if (filePathCallback == null) return false

                            try {
                                // A file extension such as ".pdf" becomes its MIME type, which is what the picker matches.
                                val acceptTypes = (fileChooserParams?.acceptTypes ?: arrayOf("*/*")).map {
                                    if (it.startsWith(".")) MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.substring(1)) ?: "*/*" else it
                                }

                                // Cancel any pending callback before replacing it
                                (ctx as? MainActivity)?.fileChooserCallback?.onReceiveValue(null)
                                // A previous chooser callback is answered with null before it is
                                // replaced, because every callback must get exactly one answer.
                                val activity = ctx as? MainActivity

                                // Save reference
                                activity?.fileChooserCallback = filePathCallback
                                // Build Intent for picking files. Use OPEN_DOCUMENT to give SAF access.
                                val contentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    type = if (acceptTypes.isNotEmpty() && acceptTypes[0].isNotBlank()) acceptTypes[0] else "*/*"
                                    // Multiple selection is always offered, whatever the page's
                                    // input element asks for.
                                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                                }

                                // Build camera capture intent and provide an output file via FileProvider
                                val takePictureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                                val photoFile = activity?.createImageFile()
                                // The camera is offered only when both an image file was created
                                // and some app can handle the capture intent.
                                if (photoFile != null && takePictureIntent.resolveActivity(ctx.packageManager) != null) {
                                    val photoUri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", photoFile)
                                    takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri)
                                    // grant permissions to any activity that can handle this intent so the camera app can write to the FileProvider URI
                                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                    // The URI grant is given to every package that can handle the
                                    // capture intent, because the camera app writes to the
                                    // FileProvider URI from its own process.
                                    val activitiesToHandle = ctx.packageManager.queryIntentActivities(takePictureIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
                                    for (ri in activitiesToHandle) {
                                        val pkg = ri.activityInfo.packageName
                                        ctx.grantUriPermission(pkg, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                    }
                                }

                                val chooser = Intent(Intent.ACTION_CHOOSER)
                                chooser.putExtra(Intent.EXTRA_INTENT, contentIntent)
                                chooser.putExtra(Intent.EXTRA_TITLE, "Select file")
                                val initialIntents = mutableListOf<Intent>()
                                // The capture intent is added as an extra chooser entry beside the
                                // document picker, and only when it resolves.
                                if (takePictureIntent.resolveActivity(ctx.packageManager) != null) initialIntents.add(takePictureIntent)
                                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())

                                // Launch using the MainActivity's launcher
                                activity?.fileChooserLauncher?.launch(chooser)
                                // Returning true hands the callback to the activity, which must
                                // answer it once the picker result arrives.
                                return true
                            } catch (e: Exception) {
                                return false
                            }
                        }

                            override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                                try {
                                    // The log line has the form "message -- source:line".
                                    android.util.Log.d("WebViewConsole", "${consoleMessage?.message()} -- ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}")
                                } catch (_: Exception) {
                                    // ignore
                                }
                                // The superclass return value is passed through, so messages are
                                // not marked handled here.
                                return super.onConsoleMessage(consoleMessage)
                            }
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            // Only update UI when progress changes by >=5% or finished to reduce recompositions
                            if (newProgress >= 100 || kotlin.math.abs(newProgress - progress.value) >= 5) {
                                progress.value = newProgress
                                if (newProgress >= 100) {
                                    isRefreshing.value = false
                                }
                            }
                        }
                    }

                    // Download listener to support binary downloads
                    webView.setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, contentLength ->
                        // DownloadManager takes only http and https URLs, so a blob: or data: download is skipped
                        if (!URLUtil.isNetworkUrl(downloadUrl)) return@setDownloadListener
                        val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                            // The system notification stays visible after the download completes.
                            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            // The file name is guessed from the URL, Content-Disposition and MIME
                            // type, and the file goes to the public Downloads directory.
                            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType))
                            // The WebView's user agent is forwarded so the server sees the same
                            // client for the download.
                            addRequestHeader("User-Agent", userAgent)
                            // The page's cookies go along, so a download that needs the session gets it.
                            addRequestHeader("Cookie", CookieManager.getInstance().getCookie(downloadUrl))
                        }
                        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        dm.enqueue(request)
                    }

                    // Use the desktop user agent
                    try {
                        webView.settings.userAgentString = DESKTOP_UA
                    } catch (_: Exception) {
                        // ignore
                    }

                    // Now load the requested URL.
                        try {
                            // The user agent, clients and listeners are all set before this call,
                            // so the first request already uses them.
                            webView.loadUrl(reloadUrl.value)
                        } catch (_: Exception) {
                            // ignore
                        }

                        webView
                },
                modifier = Modifier.fillMaxSize()
            )
            }
        }

        // Show top progress bar if loading
        val errorText = errorMessage.value
        // 0 (not started) and 100 (finished) both hide the bar.
        if (progress.value in 1..99) {
            LinearProgressIndicator(
                progress = { progress.value / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
            )
        }

        // Offline banner
        if (!isOnline(context)) {
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xAA000000)), contentAlignment = Alignment.Center) {
                Text(text = "You are offline.\nShowing cached content if available.", color = Color.White, textAlign = TextAlign.Center)
            }
        }

        // Error overlay
        if (errorText != null) {
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color(0xAA000000)), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = "Failed to load page", color = Color.White, fontSize = 18.sp)
                    Text(text = errorText, color = Color.White, textAlign = TextAlign.Center)
                    // The error is cleared first so the overlay disappears at once; a new failure
                    // sets it again.
                    Button(onClick = { errorMessage.value = null; webViewRef.value?.reload() }, modifier = Modifier.padding(top = 12.dp)) {
                        Text(text = "Retry")
                    }
                }
            }
        }

        // Fallback: if after 8 seconds the page is still at <= 5% or has no URL and no error is shown,
        // switch to the desktop UA and reload.
        LaunchedEffect(Unit) {
            // wait before checking
            delay(8000)
            try {
                val w = webViewRef.value
                val currentUrl = try {
                    w?.url
                } catch (_: Exception) {
                    null
                }
                // This check runs once, 8000 ms after the composable enters. For example, progress
                // 3 reloads; progress 40 with a current URL does nothing. A shown error also
                // suppresses the reload.
                if ((progress.value <= 5 || currentUrl == null) && errorMessage.value == null) {
                    try {
                        w?.settings?.userAgentString = DESKTOP_UA
                        // The reload is posted to the view's own queue rather than run from the
                        // coroutine.
                        w?.post { w.reload() }
                    } catch (_: Exception) {
                        // If reload fails, set an error state so UI shows retry
                        errorMessage.value = "Page seems stuck loading"
                    }
                }
            } catch (_: Exception) {
                // swallow any access/concurrency issues
            }
         }
    }
}

/**
 * Any exception, no active network, or missing capabilities all count as offline.
 */
private fun isOnline(context: Context): Boolean {
    try {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Any network reporting INTERNET capability counts as online, whether or not it is
        // validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) {
        return false
    }
}
