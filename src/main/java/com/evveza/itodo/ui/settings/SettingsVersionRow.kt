/*
 * Draws a version row whose trailing text shows the app's versionName in the secondary color, read
 * from the package manager again each time the trailing slot composes.
 */
package com.evveza.itodo.ui.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.evveza.itodo.ui.anniversary.TEXT_SECONDARY

internal class SettingsVersionRow(
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        SettingsRow(
            label = "版本",
            trailing = {
                // Falls back to "1.0" when the package info is unavailable.
                val version = try {
                    // Flag 0 asks for no extra package details; a null versionName also falls back
                    // to the default.
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
                } catch (_: Exception) {
                    "1.0"
                }
                Text(version, color = TEXT_SECONDARY, fontSize = 15.sp)
            },
        )
    }
}
