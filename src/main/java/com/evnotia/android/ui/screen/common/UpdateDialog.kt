/*
 * Shows an AlertDialog built from an UpdateState. Its title is filled only when available is true,
 * and the body names versionName. onUpdate is wired to the confirm button, and onDismiss to both
 * the postpone button and any dismiss request such as back. The button labels come from
 * UpdateDialogButtonLabels.
 */
package com.evnotia.android.ui.screen.common

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evnotia.android.service.UpdateState
import com.evnotia.android.ui.theme.CardBackground
import com.evnotia.android.ui.theme.RajdhaniBold
import com.evnotia.android.ui.theme.TextPrimary
import com.evnotia.android.ui.theme.TisaiHighlight
import com.evnotia.android.ui.theme.TisaiPrimary

/** Offers the new version. */
@Composable
fun UpdateDialog(
    updateState: UpdateState,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog never checks available itself, so the caller decides when to compose it; with the
    // default state the title is blank and the version name empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = CardBackground,
        shape = RoundedCornerShape(12.dp),
        title = {
            Text(
                text = if (updateState.available) "NOVA VERSÃO DISPONÍVEL" else "",
                color = TisaiHighlight,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = RajdhaniBold
            )
        },
        text = {
            Text(
                text = "A versão ${updateState.versionName} do EvnoTia está pronta para instalar.",
                color = TextPrimary,
                fontSize = 14.sp
            )
        },
        confirmButton = {
            Button(
                onClick = onUpdate,
                colors = ButtonDefaults.buttonColors(containerColor = TisaiPrimary),
                content = UpdateDialogButtonLabels.confirmLabel
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = UpdateDialogButtonLabels.postponeLabel)
        }
    )
}
