/*
 * Stages one picked URI into the compose session directory through stageAttachmentUri, using the
 * app context and the limits' attachmentMaxBytes as the size cap.
 */
package global.cloudcoin.qmail

import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class StageComposeAttachment(
    private val viewModel: ComposeViewModel,
    private val uri: Uri,
    private val sessionDirectory: File,
    private val limits: ComposeLimits,
) : suspend (CoroutineScope) -> StagedAttachment {
    override suspend fun invoke(scope: CoroutineScope): StagedAttachment =
        stageAttachmentUri(viewModel.getApplication(), uri, sessionDirectory, limits.attachmentMaxBytes)
}
