/*
 * Gate phases: checking for an identity, onboarding without one, or ready.
 */
package global.cloudcoin.qmail

enum class IdentityGatePhase {
    Checking,
    Onboarding,
    Ready,
}
