package com.brilevio.alkeapps.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * ブランドパレット。ライト／ダーク両テーマの配色の元になる。
 */
object AlkeBrand {
    // ─── 1) 青系 ───
    val Blue = Color(0xFF257AF1)          // ライトテーマの primary
    val BlueDeep = Color(0xFF1565C0)      // ライトテーマの secondary
    val BlueAccent = Color(0xFF135CC3)    // ライトテーマの tertiary
    val BlueLight = Color(0xFF7FB0FF)     // ダークテーマの primary（明るい青）
    val BluePale = Color(0xFF9CC4FF)      // ダークテーマの secondary

    // ─── 2) インク（本文・見出し）───
    val Ink = Color(0xFF10305E)           // 本文・見出し
    val InkSoft = Color(0xFF4A6486)       // 二次テキスト

    // ─── 3) 白系 ───
    val Paper = Color(0xFFFFFFFF)         // 背景・面
    val PaperTint = Color(0xFFF2F6FD)     // ごく薄い青白

    // ─── ダークテーマ用：ネイビー基調 ───
    val Navy = Color(0xFF0A1929)          // 背景
    val NavySurface = Color(0xFF0C1F33)   // 面
    /**
     * Serves as both surfaceVariant and surfaceContainer in the dark scheme.
     */
    val NavyRaised = Color(0xFF102539)    // 一段浮いた面
    val NavyBorder = Color(0xFF22405F)    // 境界
    val Snow = Color(0xFFF2F7FF)          // ダークテーマの本文色
}
