package com.brilevio.alkeapps.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Material 3 [ColorScheme] が持たない役割のための拡張パレット。
 */
data class AlkeColors(
    val muted: Color,
    val cardBorder: Color,
    val installedTint: Color,
    val installedText: Color,
    /** ヒーロー背景グラデーション始点。 */
    val heroStart: Color,
    /** ヒーロー背景グラデーション終点。 */
    val heroEnd: Color,
    /** 検索ボックス・入力欄の面。 */
    val searchField: Color,
)
