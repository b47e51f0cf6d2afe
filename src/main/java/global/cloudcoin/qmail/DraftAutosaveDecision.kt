/*
 * Immutable value holding two autosave flags: whether to save and whether it updates.
 */
package global.cloudcoin.qmail

data class DraftAutosaveDecision(
    val shouldSave: Boolean,
    val isUpdate: Boolean,
)
