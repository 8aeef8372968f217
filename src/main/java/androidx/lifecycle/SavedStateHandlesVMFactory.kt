package androidx.lifecycle

/** Creates the SavedStateHandlesVM that ValueSupplier kind 0 asks for. */
class SavedStateHandlesVMFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SavedStateHandlesVM() as T
}
