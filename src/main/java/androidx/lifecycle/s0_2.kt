package androidx.lifecycle

/** The owner whose view model store n0_2 kind 0 uses. */
typealias v0_2 = ViewModelStoreOwner

/** Creates the SavedStateHandlesVM that n0_2 kind 0 asks for. */
class s0_2 : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SavedStateHandlesVM() as T
}
