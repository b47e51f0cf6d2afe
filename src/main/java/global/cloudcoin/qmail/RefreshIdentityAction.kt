package global.cloudcoin.qmail

/** Bound reference to [IdentityViewModel.refresh] on the given receiver. */
internal class RefreshIdentityAction(private val receiver: Any?) : () -> Unit {
  /**
   * Throws ClassCastException if the receiver is not an IdentityViewModel.
   */
  override fun invoke() {
    (receiver as IdentityViewModel).refresh()
  }
}
