package app.telbelio.mobile.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telbelio.mobile.data.model.PaymentLink
import app.telbelio.mobile.data.model.SOCIAL_BASE_URLS
import app.telbelio.mobile.data.model.SocialLink
import app.telbelio.mobile.data.model.VCardData
import app.telbelio.mobile.ui.components.NfcTextField
import app.telbelio.mobile.ui.theme.Border
import app.telbelio.mobile.ui.theme.Cyan
import app.telbelio.mobile.ui.theme.TextGray

/**
 * Holds no state of its own. Every field edit produces a whole new VCardData through onChange, and
 * the caller owns the state.
 */
@Composable
private fun ContactTab(data: VCardData, onChange: (VCardData) -> Unit) {
    // Applies an edit to the current data and reports the result
    fun upd(edit: VCardData.() -> VCardData) = onChange(data.edit())
    NfcTextField(value = data.firstName, onValueChange = { v -> upd { copy(firstName = v) } }, label = "First Name", modifier = Modifier.testTag("D21"))
    Spacer(Modifier.height(8.dp)); NfcTextField(data.lastName, { v -> upd { copy(lastName = v) } }, "Last Name")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.title, { v -> upd { copy(title = v) } }, "Title / Position")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.company, { v -> upd { copy(company = v) } }, "Company / Organization")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.mobile, { v -> upd { copy(mobile = v) } }, "Mobile Phone")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.work, { v -> upd { copy(work = v) } }, "Work Phone")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.email, { v -> upd { copy(email = v) } }, "Email Address")
    Spacer(Modifier.height(8.dp)); NfcTextField(data.website, { v -> upd { copy(website = v) } }, "Website / Portfolio URL")
    Spacer(Modifier.height(8.dp))
    NfcTextField(data.location, { v -> upd { copy(location = v) } }, "Business Location", placeholder = "123 Main St, City, State ZIP")
    Text("Shown on your profile with a Get Directions link", color = TextGray, fontSize = 11.sp)
    Spacer(Modifier.height(16.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(Border))
    Spacer(Modifier.height(12.dp))
    Text("PAYMENT METHODS", color = TextGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // Row callbacks index by i from this composition, but upd applies edits to the current data. A
    // stale callback for a removed row would hit a shifted or missing index, so replacing a row
    // past the end would throw.
    data.payments.forEachIndexed { i, p ->
        PaymentRow(
            p, { n -> upd { copy(payments = payments.toMutableList().also { it[i] = n }) } },
            { upd { copy(payments = payments.filterIndexed { idx, _ -> idx != i }) } },
            { if (i > 0) upd { copy(payments = payments.toMutableList().also { it.swap(i, i - 1) }) } },
            { if (i < data.payments.lastIndex) upd { copy(payments = payments.toMutableList().also { it.swap(i, i + 1) }) } })
        Spacer(Modifier.height(8.dp))
    }
    // Appending builds a new list, so the old value passed to onChange stays unchanged.
    TextButton(onClick = { upd { copy(payments = payments + PaymentLink()) } }, modifier = Modifier.testTag("D22")) { Text("+ Add payment method", color = Cyan) }
    Spacer(Modifier.height(8.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(Border))
    Spacer(Modifier.height(12.dp))
    Text("SOCIAL LINKS", color = TextGray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // Same index scheme as payments: each row edits, removes or moves only its own position i, and
    // every edit builds a new list instead of changing the old one.
    data.socials.forEachIndexed { i, s ->
        SocialRow(
            s, { n -> upd { copy(socials = socials.toMutableList().also { it[i] = n }) } },
            { upd { copy(socials = socials.filterIndexed { idx, _ -> idx != i }) } },
            { if (i > 0) upd { copy(socials = socials.toMutableList().also { it.swap(i, i - 1) }) } },
            { if (i < data.socials.lastIndex) upd { copy(socials = socials.toMutableList().also { it.swap(i, i + 1) }) } })
        Spacer(Modifier.height(8.dp))
    }
    // A new social link starts with the Instagram base URL, or an empty URL if that key is absent
    // from the map.
    TextButton(onClick = { upd { copy(socials = socials + SocialLink(url = SOCIAL_BASE_URLS["Instagram"] ?: "")) } }, modifier = Modifier.testTag("D26")) {
        Text("+ Add social link", color = Cyan)
    }
}

// Exchanges the elements at positions a and b
private fun <T> MutableList<T>.swap(a: Int, b: Int) {
    val item = this[a]; this[a] = this[b]; this[b] = item
}
