/*
 * Immutable wallet screen state covering balance loading plus add-funds, export and heal, each
 * with its own progress flag, error and result; computed flags decide which action may start.
 */
package global.cloudcoin.qmail

data class WalletUiState(
    val loadingBalance: Boolean = false,
    val balance: WalletBalance? = null,
    val balanceError: String? = null,
    val addFundsLockerCode: String = "",
    val addingFunds: Boolean = false,
    val addFundsError: String? = null,
    val addFundsReceipt: AddFundsReceipt? = null,
    val exportAmount: String = "",
    val exportingFunds: Boolean = false,
    val exportError: String? = null,
    val exportReceipt: WalletExportReceipt? = null,
    val healing: Boolean = false,
    val healError: String? = null,
    val healReport: WalletHealResult? = null,
) {
    /**
     * Balance loading is not counted, so actions stay allowed while it runs.
     */
    val walletBusy: Boolean
        get() = addingFunds || exportingFunds || healing

    /**
     * A non-null exportReceipt blocks adding, exporting and healing alike.
     */
    val canAddFunds: Boolean
        get() = !walletBusy && exportReceipt == null && isLockerCodeValid(addFundsLockerCode)

    // The amount must be a positive whole number no larger than the loaded balance.
    val canExport: Boolean
        get() = !walletBusy &&
            exportReceipt == null &&
            exportAmount.toIntOrNull().let { amount ->
                amount != null &&
                    balance != null &&
                    amount > 0 &&
                    amount <= balance.totalValue
            }

    /**
     * Unlike adding and exporting, healing takes no user input.
     */
    val canHeal: Boolean
        get() = !walletBusy && exportReceipt == null
}
