/*
 * Selects the intent launchAttachmentAction builds: a view intent for OPEN, a send intent for
 * SHARE.
 */
package global.cloudcoin.qmail

enum class AttachmentActionType {
    OPEN,

    SHARE,
}
