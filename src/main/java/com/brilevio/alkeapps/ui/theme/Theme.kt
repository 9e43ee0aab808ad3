/*
 * Builds a light and a dark Material 3 color scheme from the AlkeBrand palette, plus a matching
 * pair of AlkeColors for the roles Material 3 does not cover. AlkeTheme uses one darkTheme flag to
 * pick one scheme and one extra palette. It publishes the extra palette through LocalAlkeColors,
 * then wraps content in MaterialTheme with the chosen scheme, the default typography and a shape
 * scheme sized partly from AlkeShapes. Composables read the extras through alkeColors, which
 * returns the dark values only when it is called inside AlkeTheme with darkTheme true.
 */
package com.brilevio.alkeapps.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// =============================================================================
// ライト テーマ － 純白＋ブルー
// =============================================================================
private val LightScheme = lightColorScheme(
    primary = AlkeBrand.Blue,
    onPrimary = Color.White,
    // 薄い青の面
    primaryContainer = Color(0xFFDCE9FE),
    onPrimaryContainer = Color(0xFF0B2B5B),

    // 深い青
    secondary = AlkeBrand.BlueDeep,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8F0FB),
    onSecondaryContainer = Color(0xFF0B2B5B),

    // アクセントの青
    tertiary = AlkeBrand.BlueAccent,
    onTertiary = Color.White,

    background = AlkeBrand.Paper,         // 純白
    onBackground = AlkeBrand.Ink,
    surface = AlkeBrand.Paper,
    onSurface = AlkeBrand.Ink,
    surfaceVariant = AlkeBrand.PaperTint, // ごく薄い青白
    onSurfaceVariant = AlkeBrand.InkSoft,
    inverseSurface = AlkeBrand.Ink,
    inverseOnSurface = Color.White,
    surfaceContainerLowest = AlkeBrand.Paper,  // 最下層
    surfaceContainerLow = Color(0xFFF7FAFE),     // 沈んでいる
    surfaceContainer = AlkeBrand.PaperTint,
    surfaceContainerHigh = Color(0xFFEAF1FC),    // 浮いている
    surfaceContainerHighest = Color(0xFFE3ECF9),
    outline = Color(0xFFC9D8EE),
    outlineVariant = Color(0xFFE3ECF9), // 控えめな境界
)

// =============================================================================
// ダーク テーマ － ネイビー基調＋明るい青
// =============================================================================
private val DarkScheme = darkColorScheme(
    primary = AlkeBrand.BlueLight,        // 主役の青（暗い面の上でも映える）
    onPrimary = Color(0xFF06203F),
    primaryContainer = Color(0xFF13325C),
    onPrimaryContainer = Color(0xFFD9E7FF),

    secondary = AlkeBrand.BluePale,       // 明るめのアクセント
    onSecondary = Color(0xFF06203F),
    secondaryContainer = Color(0xFF173557),
    onSecondaryContainer = Color(0xFFD9E7FF),

    tertiary = Color(0xFFBBD5FF),
    onTertiary = Color(0xFF05213F),

    // 面は青みを帯びたネイビー
    background = AlkeBrand.Navy,
    onBackground = AlkeBrand.Snow,
    surface = AlkeBrand.NavySurface,
    onSurface = AlkeBrand.Snow,
    surfaceVariant = AlkeBrand.NavyRaised,
    onSurfaceVariant = Color(0xFFB7CBE5),
    inverseSurface = AlkeBrand.Snow,
    inverseOnSurface = AlkeBrand.Ink,
    surfaceContainerLowest = Color(0xFF081521),
    surfaceContainerLow = Color(0xFF0B1D2E),
    surfaceContainer = AlkeBrand.NavyRaised,
    surfaceContainerHigh = Color(0xFF16304D),
    surfaceContainerHighest = Color(0xFF1B3A5C),
    outline = AlkeBrand.NavyBorder,       // 青い輪郭
    outlineVariant = Color(0xFF1E3958),
)

/**
 * Some of these repeat literals from LightScheme rather than referencing it. cardBorder equals
 * outline (C9D8EE) and installedTint equals primaryContainer (DCE9FE), so changing a hex in one
 * place leaves the other unchanged.
 */
private val lightExtraColors = AlkeColors(
    muted = AlkeBrand.InkSoft,
    cardBorder = Color(0xFFC9D8EE),
    installedTint = Color(0xFFDCE9FE),
    installedText = AlkeBrand.BlueDeep,
    heroStart = AlkeBrand.Blue,
    heroEnd = AlkeBrand.BlueAccent,
    searchField = AlkeBrand.PaperTint,
)

/**
 * This mirrors DarkScheme: muted equals onSurfaceVariant, cardBorder equals outline, installedTint
 * equals primaryContainer, and searchField equals surfaceContainer. The hero gradient runs from
 * NavyRaised to the primaryContainer navy-blue, not through the bright blues used in light mode.
 */
private val darkExtraColors = AlkeColors(
    muted = Color(0xFFB7CBE5),
    cardBorder = AlkeBrand.NavyBorder,
    installedTint = Color(0xFF13325C),
    installedText = AlkeBrand.BlueLight,
    heroStart = AlkeBrand.NavyRaised,
    heroEnd = Color(0xFF13325C),
    searchField = AlkeBrand.NavyRaised,
)

/**
 * This is the stock Material 3 type scale. It is built once at file level, so every AlkeTheme call
 * passes the same instance whatever darkTheme is.
 */
private val AlkeTypography = Typography()

/**
 * 拡張パレット ― [LocalAlkeColors] で配信する。テーマ未注入時はライト値にフォールバック。
 */
val LocalAlkeColors = staticCompositionLocalOf { lightExtraColors }

// 共通の形状（トークン経由）を Material3 に渡す
private val AlkeShapesScheme = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(AlkeShapes.card),
    large = RoundedCornerShape(AlkeShapes.pill),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * アプリ全体のテーマ。ライト／ダークの配色、拡張パレット、形状、タイポグラフィを適用する。
 *
 * @param darkTheme ダークテーマにするかどうか。既定はシステムのダークモード設定に追従する。
 */
@Composable
fun AlkeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // 拡張パレットは MaterialTheme の外側で提供する。
    val extras = if (darkTheme) darkExtraColors else lightExtraColors
    // LocalAlkeColors is a static local, so a change to darkTheme recomposes the whole content
    // subtree, not only its readers. Wrapping MaterialTheme here means content sees the extras and
    // the color scheme chosen by the same flag.
    CompositionLocalProvider(LocalAlkeColors provides extras) {
        // Only colorScheme depends on darkTheme. For example, true gives primary BlueLight, while
        // typography and shapes stay identical in both modes.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkScheme else LightScheme,
            typography = AlkeTypography,
            shapes = AlkeShapesScheme,
            content = content,
        )
    }
}

/**
 * 合成ツリーから拡張パレットを読み取る（[MaterialTheme.colorScheme] と同じパターン）。
 */
val alkeColors: AlkeColors
    /**
     * This returns the nearest provided value. Outside AlkeTheme it yields lightExtraColors, the
     * local's default, even when the system is in dark mode.
     */
    @Composable get() = LocalAlkeColors.current
