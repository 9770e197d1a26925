/*
 * Renders a static about page inside the shared scaffold, showing a logo, a fixed version label, a
 * white rounded card of link rows and a footer held at the bottom. Each row passes its title and
 * address back through onOpenWebPage, so the caller decides how the page opens. onBack goes
 * straight to the scaffold.
 */
package com.zenritor.yolofit.ui.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.GppGood
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zenritor.yolofit.R
import com.zenritor.yolofit.ui.common.YoloScreenScaffold

/**
 * type only chooses the row icon. title is both the visible label and the first argument given to
 * onOpenWebPage.
 */
private data class AboutLink(
    val title: String,
    val url: String,
    val type: String,
)

@Composable
fun AboutYoloScreen(
    onBack: () -> Unit,
    onOpenWebPage: (String, String) -> Unit,
) {
    /**
     * This list is not remembered, so it is rebuilt on every recomposition. Its order is the
     * on-screen order, and it also decides which rows get a divider.
     */
    val links = listOf(
        AboutLink("Official Website", "https://app.example/index.html", "web"),
        AboutLink("User Agreement", "https://app.example/legal/user-agreement.html", "doc"),
        AboutLink("Privacy Policy", "https://app.example/legal/privacy-policy.html", "privacy"),
    )

    YoloScreenScaffold(title = "About YoloFit", onBack = onBack) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launchview_y),
                contentDescription = "logo",
                modifier = Modifier.size(96.dp),
            )
            Spacer(Modifier.height(10.dp))
            Text("V1.0")
            Spacer(Modifier.height(16.dp))

            // Because the background is drawn on the card's own shape, the rows and dividers
            // inside share one rounded white block.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp)),
            ) {
                links.forEachIndexed { index, link ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenWebPage(link.title, link.url) }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Any type other than "web" or "privacy" falls through to the document
                        // icon, which is how the "doc" entry gets Description.
                        Icon(
                            imageVector = when (link.type) {
                                "web" -> Icons.Default.Language
                                "privacy" -> Icons.Default.GppGood
                                else -> Icons.Default.Description
                            },
                            contentDescription = null,
                        )
                        Spacer(Modifier.size(10.dp))
                        Text(link.title)
                        // This weighted spacer takes all leftover width, pushing the chevron to
                        // the right edge of each row.
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color(0xFF8E8E93))
                    }
                    // With three links, lastIndex is 2, so dividers follow indices 0 and 1 and
                    // never appear below the final row.
                    if (index < links.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 16.dp),
                            thickness = 0.8.dp,
                            color = Color(0xFFEDEDF2),
                        )
                    }
                }
            }

            // The outer Column fills the screen height, so this weighted spacer soaks up the
            // remaining height and pins the footer to the bottom. Without it, the footer would sit
            // directly under the card.
            Spacer(Modifier.weight(1f))
            Text("© 2026 Sample Studio Ltd. All rights reserved.")
            Spacer(Modifier.height(8.dp))
        }
    }
}
