/*
 * Holds onboarding's locker code, install flag, error and receipt; installing stays blocked once a
 * receipt exists.
 */
package global.cloudcoin.qmail

data class OnboardingUiState(
    val lockerCode: String = "",
    val installing: Boolean = false,
    val error: String? = null,
    val receipt: IdentityInstallReceipt? = null
) {
    val canInstall: Boolean
        get() = !installing && receipt == null && isLockerCodeValid(lockerCode)
}
