/*
 * Corner radii; card and pill also size Theme's Material shapes.
 */
package com.brilevio.alkeapps.ui.theme

import androidx.compose.ui.unit.dp

/** 形状トークン（角丸半径）。 */
object AlkeShapes {
    val card = 18.dp
    val pill = 20.dp
    val icon = 16.dp
    val iconSmall = 12.dp
}
