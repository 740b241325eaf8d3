/*
 * Provides a floating pill button that opens an AI support chat, and the dialog that hosts that
 * chat. The dialog keeps its draft text and message history in remembered Compose state.
 * Quick-question chips and the send button both feed the local submit function, which gets a reply
 * synchronously from MoonPotAiSupportEngine.answer and appends the question and reply as one pair.
 * The caller owns visibility: the button only reports clicks, and the dialog calls onDismiss from
 * both the close icon and onDismissRequest, so the caller must stop composing it.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.electricCyan
import com.example.ui.theme.neonMint
import com.example.ui.theme.obsidianBg
import com.example.ui.theme.slateSurface
import com.example.ui.theme.slateSurfaceElevated

/**
 * Holds no open or closed flag of its own, so the caller decides what onClick does. The test tag
 * is chained after the caller's modifier, so it is added to whatever modifier the caller passes.
 */
@Composable
fun FloatingMoonPotAiSupportButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val cornerShape = RoundedCornerShape(18.dp)
    // Using the clickable Surface overload makes the whole rounded pill, padding included, the tap
    // target rather than only the icon or the label.
    Surface(
        onClick = onClick,
        modifier = modifier.testTag("moonpot_ai_support_button"),
        shape = cornerShape,
        color = slateSurfaceElevated.copy(alpha = 0.94f),
        border = BorderStroke(1.2.dp, electricCyan.copy(alpha = 0.8f)),
        shadowElevation = 4.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative with a null content description, because the adjacent "AI
            // Support" text supplies the accessible label.
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = electricCyan
            )
            Text("AI Support", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * walletAddressShort is passed unchanged into every engine call made by submit; the dialog never
 * edits or displays it directly.
 */
@Composable
fun MoonPotAiSupportDialog(
    walletAddressShort: String,
    onDismiss: () -> Unit
) {
    // Draft and history live in remember, so they survive recomposition but start fresh whenever
    // the dialog leaves composition and is shown again.
    var draft by remember { mutableStateOf("") }
    // History starts with a single bot greeting. Its fixed id cannot clash with generated ids,
    // because those always begin with u_ or b_.
    var messages by remember {
        mutableStateOf(
            listOf(
                MoonPotSupportMsg("mp_welcome", false, "Hi! I'm MoonPot 24/7 AI Support. Ask me how to deposit SOL, trade memecoins safely, withdraw SOL, or check fees.")
            )
        )
    }

    // Appends the question and its answer, keeping only the latest 24 messages.
    fun submit(q: String) {
        // Trimming here matters for chips, which call submit directly with their raw question
        // text; the send button has already trimmed its input.
        val clean = q.trim()
        if (clean.isBlank()) return
        // The engine is called synchronously inside the click handler. Question and reply are then
        // written in one state assignment, so the list never shows a question without its answer.
        val reply = MoonPotAiSupportEngine.answer(clean, walletAddressShort)
        // One timestamp builds both ids. For example, at now = 1000 the pair gets u_1000 and
        // b_1001, so the two keys inside the pair differ.
        val now = System.currentTimeMillis()
        // takeLast trims from the front. With 23 stored messages, adding a pair gives 25, so the
        // oldest is dropped. Starting from the greeting alone, the twelfth exchange reaches 1 + 24
        // = 25 messages and the greeting falls off.
        messages = (messages + MoonPotSupportMsg("u_$now", true, clean) + MoonPotSupportMsg("b_${now + 1}", false, reply)).takeLast(24)
    }

    // confirmButton is an empty lambda, so no action buttons are shown. Closing relies on the
    // title's close icon or on onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Rounded.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = electricCyan
                    )
                    Column {
                        Text(
                            text = "EXAMPLECO 24/7 AI SUPPORT",
                            color = electricCyan,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            text = "Instant non-custodial help • Never share seed phrases",
                            color = Color(0xFF94A3B8),
                            fontSize = 10.sp
                        )
                    }
                }
                // Calls the same onDismiss as onDismissRequest, so both close paths lead to one
                // caller callback.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Rounded.Close, contentDescription = "Close support", tint = Color.White)
                }
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each chip submits its fixed question text at once without touching draft, so
                    // anything the user is typing stays in the field.
                    items(MoonPotAiSupportEngine.QUICK_QUESTIONS) { q ->
                        AssistChip(
                            onClick = { submit(q) },
                            label = {
                                Text(
                                    q,
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            },
                            colors = AssistChipDefaults.assistChipColors(containerColor = slateSurfaceElevated),
                            border = AssistChipDefaults.assistChipBorder(
                                enabled = true,
                                borderColor = electricCyan.copy(alpha = 0.5f)
                            )
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The list grows with its content from 170dp up to 270dp; beyond that, its items
                // scroll inside the dialog.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 170.dp, max = 270.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying items by id lets Compose keep each bubble's identity as takeLast
                    // removes older messages from the front of the list.
                    items(messages, key = { it.id }) { msg ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = if (msg.fromUser) Color(0xFF17323E) else Color(0xFF121A2B),
                            border = BorderStroke(1.dp, if (msg.fromUser) Color(0xFF41CFE3) else Color(0xFF2A3A58))
                        ) {
                            Column(modifier = Modifier.padding(9.dp)) {
                                // fromUser alone picks the label, text color, fill and border.
                                // User messages get the cyan scheme, and bot replies get the
                                // neonMint label.
                                Text(
                                    if (msg.fromUser) "You" else "AI Support",
                                    color = if (msg.fromUser) Color(0xFF7FE6F1) else neonMint,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(msg.text, color = Color.White, fontSize = 11.sp, lineHeight = 15.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // weight(1f) gives the field all the row width left over after the spacer and
                    // the send button take their sizes.
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Ask support...", color = Color.Gray, fontSize = 11.sp) },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = electricCyan,
                            unfocusedBorderColor = Color(0xFF334155)
                        )
                    )
                    Spacer(Modifier.width(6.dp))
                    Button(
                        onClick = {
                            val q = draft.trim()
                            if (q.isNotBlank()) {
                                // The draft is cleared before submit runs, and only when the
                                // trimmed text is non-blank. Pressing send with only spaces leaves
                                // the field as typed.
                                draft = ""
                                submit(q)
                            }
                        },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = neonMint, contentColor = obsidianBg)
                    ) {
                        // The icon carries the content description, because the button has no text
                        // label for accessibility services to read.
                        Icon(Icons.Rounded.Send, contentDescription = "Send to AI Support", modifier = Modifier.size(17.dp))
                    }
                }
            }
        },
        shape = RoundedCornerShape(18.dp),
        containerColor = slateSurface
    )
}
