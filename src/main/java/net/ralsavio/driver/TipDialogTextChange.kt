package net.ralsavio.driver

import androidx.compose.runtime.MutableState

// Writes the typed amount back into the dialog's text state
fun tipDialogTextChange(text: MutableState<String>): (String) -> Unit = {
    text.value = it
}
