package com.zenvanex.cycomi.features.authentication

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

@Composable
private fun SignInInProgressDialog(onCancel: () -> Unit) {
    // Back press and the Cancel button both call onCancel; outside taps are ignored so a stray
    // touch cannot abort sign-in.
    AlertDialog(
        onDismissRequest = { onCancel() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
        ),
        confirmButton = {
            TextButton(
                onClick = onCancel
            ) {
                Text("Cancel")
            }
        },
        title = { Text("Sign In") },
        text = { Text("Opening the sign-in page in your browser.\nPlease complete a sign in.") }
    )
}
