package global.cloudcoin.qmail

/** Bound reference to [IdentityViewModel.refresh] on the given view model. */
internal class RefreshIdentityAction(private val viewModel: IdentityViewModel) : () -> Unit {
  /**
   * Each call forwards straight to refresh. Nothing here is awaited or debounced.
   */
  override fun invoke() {
    viewModel.refresh()
  }
}
