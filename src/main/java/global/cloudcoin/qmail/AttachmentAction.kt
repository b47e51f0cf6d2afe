/*
 * Pairs an exported attachment with whether it should be opened or shared.
 */
package global.cloudcoin.qmail

data class AttachmentAction(val type: AttachmentActionType, val exported: ExportedAttachment)
