package com.raldelor.apps

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File

class MainActivity : ComponentActivity() {
    private var preWarmedWebView: WebView? = null

    // The photo file of the last chooser, answered when the camera returns no Uri of its own.
    private var imageFile: File? = null

    // The page's pending <input type="file"> callback; it gets exactly one answer.
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            val uris = if (result.resultCode != Activity.RESULT_OK) null else {
                data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                    ?: data?.data?.let { arrayOf(it) }
                    ?: imageFile?.let { arrayOf(FileProvider.getUriForFile(this, "$packageName.fileprovider", it)) }
            }
            fileChooserCallback?.onReceiveValue(uris)
            fileChooserCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preWarmedWebView = WebView(this)
        setContent { AppWebView(url = getString(R.string.home_url)) }
    }

    /** Hands the WebView made in onCreate over once; later calls get null. */
    fun takePreWarmedWebView(): WebView? = preWarmedWebView.also { preWarmedWebView = null }

    /** A new JPEG file in the folder that xml/file_paths shares, or null when it can't be made. */
    fun createImageFile(): File? {
        imageFile = try {
            File.createTempFile("IMG_", ".jpg", File(cacheDir, "photos").apply { mkdirs() })
        } catch (_: Exception) {
            null
        }
        return imageFile
    }
}
