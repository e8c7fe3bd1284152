/*
 * Shows a modal alert built from the dialog entity the view model currently holds, and draws
 * nothing while that entity is null. Back presses and outside taps are disabled and the dismiss
 * request does nothing, so the dialog can close only through a button. Every button calls the view
 * model's dismiss before its own action.
 */
package com.zenvanex.cycomi.features.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

@Composable
fun SystemDialog(viewModel: DialogViewModel) {
    // The early return emits no dialog, and collecting as state makes this recompose whenever the
    // view model supplies or clears an entity.
    val entity = viewModel.systemDialogEntity.collectAsState().value ?: return
    val propeties = DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false
    )

    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Buttons sit at the end of the row, left to right as negative, neutral, positive.
                // A neutral text shows only when a negative text exists too: negative "No" with a
                // null neutral gives No, gap, positive, and a neutral text without a negative is
                // dropped. The !! is needed because a property of an interface cannot be smart
                // cast.
                if (entity.negativeButtonText != null) {
                    if (entity.neutralButtonText != null) {
                        SystemDialogButton(entity.negativeButtonText!!, entity.onNegativePressed, viewModel)
                        Spacer(Modifier.width(8.dp))
                        SystemDialogButton(entity.neutralButtonText!!, entity.onNeutralPressed, viewModel)
                        Spacer(Modifier.width(8.dp))
                        SystemDialogButton(entity.positiveButtonText, entity.onPositivePressed, viewModel)
                    } else {
                        SystemDialogButton(entity.negativeButtonText!!, entity.onNegativePressed, viewModel)
                        Spacer(Modifier.width(8.dp))
                        SystemDialogButton(entity.positiveButtonText, entity.onPositivePressed, viewModel)
                    }
                } else {
                    SystemDialogButton(entity.positiveButtonText, entity.onPositivePressed, viewModel)
                }
            }
        },
        title = {
            Text(entity.title)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The scrolling column keeps a long message readable within the dialog's bounded
                // height.
                Text(entity.message)
            }
        },
        properties = propeties
    )
}

@Composable
fun SystemDialogButton(
    text: String,
    onClick: () -> Unit,
    viewModel: DialogViewModel,
) {
    // Dismisses the dialog before running the button's own action
    val onPressedInternal = remember(viewModel, onClick) {
        {
            viewModel.dismiss()
            onClick()
        }
    }
    TextButton(
        onClick = onPressedInternal
    ) {
        Text(text)
    }
}
