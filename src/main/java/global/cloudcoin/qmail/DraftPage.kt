/*
 * Holds one page of draft summaries plus its paging counts.
 */
package global.cloudcoin.qmail

data class DraftPage(
    val drafts: List<DraftSummary>,
    val count: Int,
    val limit: Int,
    val offset: Int,
    val total: Int,
) {
    /**
     * True while drafts remain past this page, e.g. offset 20 with 10 drafts and total 35 gives 30
     * < 35.
     */
    val hasMore: Boolean get() = offset + drafts.size < total
}
