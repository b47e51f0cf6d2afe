package global.cloudcoin.qmail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import global.cloudcoin.qmail.ui.components.IdentityAddressText
import global.cloudcoin.qmail.ui.theme.QmailTheme

internal class IdentityDetails(private val identity: IdentitySummary) {
  @Composable
  operator fun invoke() {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      val address = identity.address
      // A known address replaces the presence headline; otherwise presence is shown in bold.
      if (address != null) {
        IdentityAddressText(address)
      } else {
        Text(
            if (identity.present) "Present" else "Absent",
            color = QmailTheme.colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
      }
      // A missing serial number shows as a dash instead of an empty value.
      IdentityKeyValueRow("Serial number", identity.serialNumber?.toString() ?: "—")
      // Prefers the formatted denomination, falls back to the raw code, then to a dash.
      IdentityKeyValueRow(
          "Denomination",
          identity.denomination?.let(::formatIdentityDenomination)
              ?: identity.denominationCode?.toString()
              ?: "—",
      )
      IdentityKeyValueRow("Status", if (identity.present) "Present" else "Absent")
      // Reason is hidden when it is "OK" in any letter case, so only non-OK reasons appear.
      if (!identity.reason.equals("OK", ignoreCase = true))
          IdentityKeyValueRow("Reason", identity.reason)
    }
  }
}
