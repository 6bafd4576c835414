package app.telbelio.mobile.ui.screens.profile

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telbelio.mobile.data.model.PAYMENT_PROVIDERS
import app.telbelio.mobile.data.model.VCardData
import app.telbelio.mobile.data.model.ensureHttps
import app.telbelio.mobile.data.model.paymentActionUrl
import app.telbelio.mobile.data.model.socialActionUrl
import app.telbelio.mobile.ui.components.CardRadius
import app.telbelio.mobile.ui.components.GlassPanel
import app.telbelio.mobile.ui.components.OfflineChip
import app.telbelio.mobile.ui.components.SectionLabel
import app.telbelio.mobile.ui.theme.Background
import app.telbelio.mobile.ui.theme.InterFamily
import app.telbelio.mobile.ui.theme.Primary
import app.telbelio.mobile.ui.theme.TextGray
import app.telbelio.mobile.ui.theme.TextWhite

@Composable
fun PublicProfileScreen(profile: VCardData, brandName: String, slug: String, offline: Boolean, onBackClick: () -> Unit, onLogin: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val open: (String) -> Unit = uriHandler::openUri
    val name = "${profile.firstName} ${profile.lastName}".trim().ifBlank { brandName }
    val socials = profile.socials.filter { it.url.isNotBlank() }
    val payments = profile.payments.filter { it.url.isNotBlank() }

    Column(Modifier.fillMaxSize().background(Background)) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back", tint = TextWhite)
            }
            Spacer(Modifier.weight(1f))
            if (offline) {
                OfflineChip()
                Spacer(Modifier.width(12.dp))
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier.size(84.dp).clip(CircleShape).background(Primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(initials(name), color = Primary, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily)
            }
            Spacer(Modifier.height(14.dp))
            Text(name, color = TextWhite, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = InterFamily, textAlign = TextAlign.Center)
            if (profile.title.isNotBlank()) {
                Text(profile.title, color = TextGray, fontSize = 15.sp, fontFamily = InterFamily, textAlign = TextAlign.Center)
            }
            if (profile.company.isNotBlank()) {
                Text(profile.company, color = Primary, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = InterFamily, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(24.dp))

            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (profile.mobile.isNotBlank()) {
                    ActionRow(Icons.Outlined.Phone, "Call Mobile", profile.mobile) { open("tel:" + profile.mobile) }
                }
                if (profile.work.isNotBlank()) {
                    ActionRow(Icons.Outlined.Business, "Call Work", profile.work) { open("tel:" + profile.work) }
                }
                if (profile.email.isNotBlank()) {
                    ActionRow(Icons.Outlined.Email, "Email", profile.email) { open("mailto:" + profile.email) }
                }
                if (profile.website.isNotBlank()) {
                    ActionRow(Icons.Outlined.Language, "Website", profile.website) { open(ensureHttps(profile.website)) }
                }
                if (profile.location.isNotBlank()) {
                    ActionRow(Icons.Outlined.Place, "Get Directions", profile.location) {
                        open("geo:0,0?q=" + Uri.encode(profile.location))
                    }
                }
                if (socials.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    SectionLabel("Social")
                    socials.forEach { s ->
                        ActionRow(Icons.Outlined.Link, s.platform, null) { open(socialActionUrl(s.platform, s.url)) }
                    }
                }
                if (payments.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    SectionLabel("Payments")
                    payments.forEach { p ->
                        // Some providers have a blank display name; the raw code is shown then.
                        val label = PAYMENT_PROVIDERS.firstOrNull { it.first == p.platform }?.second
                            ?.takeIf { it.isNotBlank() } ?: p.platform
                        ActionRow(Icons.Outlined.Payments, label, null) { open(paymentActionUrl(p.platform, p.url)) }
                    }
                }
            }

            Spacer(Modifier.height(32.dp))
            TextButton(onClick = onLogin) {
                Text("Get your own card", color = TextWhite, fontWeight = FontWeight.SemiBold, fontFamily = InterFamily)
            }
            Text("/card/$slug", color = Primary, fontSize = 11.sp, fontFamily = InterFamily)
            Spacer(Modifier.height(32.dp))
        }
    }
}

// One tappable contact action: icon, the visible label and an optional detail line beneath it.
@Composable
private fun ActionRow(icon: ImageVector, label: String, detail: String?, onClick: () -> Unit) {
    GlassPanel(Modifier.fillMaxWidth(), radius = CardRadius) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(CardRadius))
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(36.dp).background(Primary.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, tint = Primary, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(label, color = TextWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = InterFamily)
                if (!detail.isNullOrBlank()) {
                    Text(detail, color = TextGray, fontSize = 12.sp, fontFamily = InterFamily, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

// Up to two letters from the first words of the name, e.g. "Ada Lovelace" -> "AL".
private fun initials(name: String): String =
    name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }
