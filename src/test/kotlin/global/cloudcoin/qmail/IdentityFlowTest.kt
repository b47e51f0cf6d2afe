/*
 * Exercises the start-up identity gate and onboarding in three ways: through MainActivity, through
 * a bare host with a failing repository, and through OnboardingViewModel directly.
 */
package global.cloudcoin.qmail

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import global.cloudcoin.qmail.ui.theme.QmailTheme
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 2: the identity gate at start-up and onboarding from a locker code. */
@RunWith(RobolectricTestRunner::class)
class IdentityFlowTest {
    @get:Rule val net = NetworkRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun onboardingInstallsTheIdentityInASecureWindowThenOpensTheMailbox() {
        net.locker("ABCD-1234", 4_660L to 0, 5_000L to 1)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Install identity")
            // Onboarding must run with FLAG_SECURE set, which keeps the window's content out of
            // screenshots while a locker code is typed.
            scenario.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }
            // Padded lower-case input must still match the locker registered in upper case above.
            compose.onNodeWithTag("onboarding_locker").performTextInput(" abcd-1234 ")
            compose.onNodeWithText("Install identity").performClick()
            compose.waitForText("Identity installed")
            compose.onNodeWithText("0.18.52@bit").assertExists()
            compose.onNodeWithText("Open mailbox").performClick()
            compose.waitForText("Folders")
            // Leaving onboarding for the mailbox must clear FLAG_SECURE again, so that bit of the
            // flags reads 0.
            scenario.onActivity { assertEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) }
        }
        // Checked after the scenario closes: installing the identity must leave a wallet total of
        // 10.
        assertEquals(10.0, io { walletBalance() }.totalValue, 0.0)
    }

    @Test
    fun gateOpensTheMailboxWhenAnIdentityIsPresent() {
        net.installIdentity()
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Folders") }
    }

    @Test
    fun gateShowsTheErrorAndRetries() {
        var calls = 0
        // Delegates everything to repo() except identityStatus, which throws on its first call and
        // reports no identity afterwards.
        val flaky = object : MailboxRepository by repo() {
            override suspend fun identityStatus(): IdentitySummary {
                if (calls++ == 0) throw IllegalStateException("engine busy")
                return IdentitySummary(present = false, reason = "no_identity")
            }
        }
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { QmailTheme { QmailNavHost(flaky, {}, false, {}, {}) } } }
            compose.waitForText("engine busy", substring = true)
            compose.onNodeWithText("Retry").performClick()
            // Retry calls identityStatus a second time, and its no_identity answer sends the gate
            // to onboarding.
            compose.waitForText("Install identity")
        }
    }

    @Test
    fun installWhenAnIdentityIsAlreadyPresentContinues() {
        net.installIdentity()
        net.locker("OTHER-1", 99L to 0)
        val viewModel = OnboardingViewModel(repo())
        var continued = false
        viewModel.updateLockerCode("other-1")
        // An identity already exists, so the install must take the continue path instead of
        // reporting identity_present.
        viewModel.installIdentity { continued = true }
        settle { continued }
        // No error may be left in the state after continuing.
        assertEquals(null, viewModel.state.value.error)
    }
}
