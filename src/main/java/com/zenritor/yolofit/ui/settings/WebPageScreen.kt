/*
 * Shows a web page inside the shared screen scaffold, with the title and back action in the bar
 * and the page embedded below it through AndroidView.
 */
package com.zenritor.yolofit.ui.settings

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.zenritor.yolofit.ui.common.YoloScreenScaffold

/**
 * The in-app web page: the title in the bar and the page in a WebView. The WebViewClient keeps
 * links followed on the page inside this view instead of handing them to a browser.
 */
@Composable
fun WebPageScreen(
    title: String,
    url: String,
    onBack: () -> Unit
) {
    YoloScreenScaffold(
        title = title,
        onBack = onBack
    ) { padding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    webViewClient = WebViewClient()
                    // The factory runs once, when the view is created, so the page comes from the
                    // url passed at that time.
                    loadUrl(url)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        )
    }
}
