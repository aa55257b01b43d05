/*
 * Represents each stage of an update check as one closed set of states, so a `when` over them can
 * be exhaustive.
 */
package net.ralsavio.driver

sealed class UpdateState {
    object None : UpdateState()
    object Checking : UpdateState()
    data class Available(val versionName: String, val notes: String) : UpdateState()
    data class Downloading(val percent: Int) : UpdateState()
    object NeedsPermission : UpdateState()
    object UpToDate : UpdateState()
    data class Error(val message: String) : UpdateState()
}
