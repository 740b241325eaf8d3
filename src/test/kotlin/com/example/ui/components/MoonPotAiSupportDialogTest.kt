/*
 * Drives MoonPotAiSupportDialog in a Compose UI test. A blank draft must add no message labelled
 * You. A real question must add that label along with the reply MoonPotAiSupportEngine.answer
 * gives for the question and short wallet address.
 */
package com.example.ui.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MoonPotAiSupportDialogTest {
    @Test
    fun typedQuestionGetsTheEnginesAnswerAndBlankSendsNothing() = runComposeUiTest {
        setContent { MoonPotAiSupportDialog(walletAddressShort = "7xKX…9fQp", onDismiss = {}) }

        // A blank draft sends nothing: only the welcome message stays.
        onNode(hasSetTextAction()).performTextInput("   ")
        onNodeWithContentDescription("Send to AI Support").performClick()
        onAllNodesWithText("You").assertCountEquals(0)

        onNode(hasSetTextAction()).performTextInput("how do I deposit?")
        onNodeWithContentDescription("Send to AI Support").performClick()
        onNodeWithText("You").assertExists()
        // The expected reply comes from the same engine call with the same arguments, so the test
        // follows the engine's wording and relies on answer returning the same text each time.
        onNodeWithText(MoonPotAiSupportEngine.answer("how do I deposit?", "7xKX…9fQp")).assertExists()
    }
}
