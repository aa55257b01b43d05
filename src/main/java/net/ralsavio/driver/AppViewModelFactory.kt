/*
 * Builds the two supported view models, passing each one only the shared dependencies it uses: the
 * session store, the API client or the context.
 */
package net.ralsavio.driver

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AppViewModelFactory(
    private val session: SessionStore,
    private val api: ApiClient,
    private val appContext: Context,
) : ViewModelProvider.Factory {
    /**
     * Each cast is guarded by the exact class comparison on its own branch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            modelClass == LoginViewModel::class.java -> LoginViewModel(session, api) as T
            // Any other requested class throws IllegalArgumentException, so a new view model needs
            // its own branch here.
            modelClass == DashboardViewModel::class.java -> DashboardViewModel(api, appContext) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: $modelClass")
        }
    }
}
