/*
 * Draws a wallet card from a DevWalletUiState and hands every action back to the caller through
 * callbacks, so all wallet logic stays with the caller. Only three text fields are local: the
 * import input, the destination and the amount. The import input is cleared right after it is
 * passed on, and the amount is parsed when Send is tapped, with non-numeric text sent as 0.0.
 * Callers can replace four of the button contents through WalletButtonContents, while Generate and
 * Reset keep fixed labels.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.DevWalletUiState
import com.example.data.model.WalletTransferState
import com.example.ui.theme.NeonMint
import com.example.ui.theme.TextSecondary
import java.util.Locale

/** Labels of the wallet buttons; a screen may pass its own button contents. */
internal class WalletButtonContents(
    val send: @Composable RowScope.() -> Unit = { Text("Send SOL") },
    val seed: @Composable RowScope.() -> Unit = { Text("Seed & Keys") },
    val import: @Composable RowScope.() -> Unit = { Text("Import wallet") },
    val hide: @Composable RowScope.() -> Unit = { Text("Hide secrets") },
)

/** A wallet card: address and balances, generate/import, reveal/hide secrets and a SOL transfer. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WalletPanel(
    title: String,
    state: DevWalletUiState,
    onGenerate: () -> Unit,
    onImport: (String) -> Unit,
    onReveal: () -> Unit,
    onHide: () -> Unit,
    onSend: (String, Double) -> Unit,
    onResetTransfer: () -> Unit,
    buttons: WalletButtonContents = WalletButtonContents(),
    header: @Composable () -> Unit = {},
) {
    // remember keeps the typed text across recompositions, but it is lost when the panel leaves
    // composition.
    var importInput by remember { mutableStateOf("") }
    var destination by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // The column is built top to bottom in this order: title, caller header, addresses, balances,
    // key buttons, secrets, import, transfer and transfer status.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle(title)
        header()
        val info = state.walletInfo
        // With no wallet yet, a placeholder line replaces the address.
        Text(info?.publicAddress ?: "No wallet yet", style = MaterialTheme.typography.bodySmall)
        // The EVM address line appears only when a wallet exists and its EVM address is non-blank.
        if (info != null && info.evmAddress.isNotBlank()) Text("BSC ${info.evmAddress}", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
        // Locale.US keeps a dot as the decimal separator, and four decimals are shown; for
        // example, 1.23456 shows as "1.2346 SOL". A null balance shows no line.
        state.onChainBalanceSol?.let { Text("${"%.4f".format(Locale.US, it)} SOL", color = NeonMint) }
        state.balanceError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // FlowRow wraps the buttons onto a new line when they do not fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = onGenerate) { Text("Generate wallet") }
            // Passing the RowScope lambda as content lets a caller swap the label, or add an icon,
            // without changing this layout.
            OutlinedButton(onClick = onReveal, content = buttons.seed)
            OutlinedButton(onClick = onHide, content = buttons.hide)
        }
        // The seed and key lines are shown only while the state carries secrets; they disappear as
        // soon as the caller's state sets secrets back to null.
        state.secrets?.let { s ->
            Text("Seed: ${s.mnemonicPhrase}", style = MaterialTheme.typography.bodySmall)
            Text("Key: ${s.privateKeyBase58}", style = MaterialTheme.typography.bodySmall)
        }
        OutlinedTextField(value = importInput, onValueChange = { importInput = it }, label = { Text("Seed phrase or private key") }, modifier = Modifier.fillMaxWidth())
        // The input is cleared right after the callback, whatever the import's outcome, so a
        // failed import has to be typed again.
        OutlinedButton(onClick = { onImport(importInput); importInput = "" }, content = buttons.import)
        OutlinedTextField(value = destination, onValueChange = { destination = it }, label = { Text("Send to address") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = amount, onValueChange = { amount = it }, label = { Text("Amount SOL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { onSend(destination, amount.toDoubleOrNull() ?: 0.0) }, content = buttons.send)
            // Reset transfer only calls back; the status line below changes when the caller's
            // transferState changes.
            OutlinedButton(onClick = onResetTransfer) { Text("Reset transfer") }
        }
        // The when covers all four transfer states. Idle draws nothing, and a success shows only
        // the first 16 characters of the signature.
        when (val t = state.transferState) {
            WalletTransferState.Idle -> Unit
            // Sending shows a neutral line until the caller moves the state to Success or Error.
            WalletTransferState.Sending -> Text("Sending…", color = TextSecondary)
            is WalletTransferState.Success -> Text("Sent ${t.amountSol} SOL • ${t.txSignature.take(16)}…", color = NeonMint)
            is WalletTransferState.Error -> Text(t.message, color = MaterialTheme.colorScheme.error)
        }
    }
}
