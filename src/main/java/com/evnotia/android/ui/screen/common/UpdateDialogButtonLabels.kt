package com.evnotia.android.ui.screen.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evnotia.android.ui.theme.TextOnPrimary
import com.evnotia.android.ui.theme.TextSecondary

// Button contents shared by the update dialog: confirm and postpone labels.
object UpdateDialogButtonLabels {
    /**
     * Confirm label; RowScope receiver means it is placed as a button's content row. Bold and
     * TextOnPrimary set it apart from the postpone label.
     */
    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "ATUALIZAR AGORA", color = TextOnPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Postpone label, same size but regular weight and secondary color.
     */
    internal val postponeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "DEPOIS", color = TextSecondary, fontSize = 14.sp)
    }
}
