package global.cloudcoin.qmail

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Stages one picked URI into the session directory, capped at the attachment size limit.
 */
internal class StageDiagnosticsAttachment(
    private val viewModel: DiagnosticsViewModel,
    private val uri: Uri,
    private val sessionDirectory: File,
    private val limits: ComposeLimits,
) : suspend (CoroutineScope) -> StagedAttachment {
    /**
     * Uses the application context, not an activity, so staging can outlive a screen; the size cap
     * comes from the limits passed in, not a fixed value.
     */
    override suspend fun invoke(scope: CoroutineScope): StagedAttachment =
        stageAttachmentUri(
            viewModel.getApplication<Application>(),
            uri,
            sessionDirectory,
            limits.attachmentMaxBytes,
        )
}
