/*
 * Padding and gap sizes, stepping 4, 8, 12, 16, 24 dp.
 */
package com.brilevio.alkeapps.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 余白トークン。
 */
object AlkeSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
}
