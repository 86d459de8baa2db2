/*
 * Defines the app's light and dark color palettes and the small branded Compose building blocks
 * that draw with them. Both palettes are built positionally, so each argument slot means the same
 * role in either one. LocalBrand carries the active palette down the composition tree, and the
 * brand getter reads it. Every composable here looks up brand while it is being composed, so the
 * palette used is whichever one is provided above the call site.
 */
package com.zenrefen.fiado.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Arguments follow the BrandPalette constructor order.
val LightBrand = BrandPalette(
    Brush.verticalGradient(listOf(Color(0xFFF5FAF7), Color(0xFFEDF6F1))),
    Brush.linearGradient(listOf(Color(0xFF00875A), Color(0xFF00B86A))),
    Color(0xFFFFFFFF),
    Color(0xCCFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFE8F0EC),
    Color(0xFF0D1F16),
    Color(0xFF637B6D),
    Color(0xFFFFFFFF),
    Color(0xFFF0F5F2),
    Color(0xFF00875A),
    Color(0xFFFFFFFF),
    Brush.linearGradient(listOf(Color(0xFF00875A), Color(0xFF00B86A))),
    Color(0xFF00875A),
    Color(0xFFDC2626),
    Color(0xFFDCF0E6),
    Color(0xFF00875A),
    Color(0xFF00875A),
    Color(0x1200875A),
    Color(0xFFE6F4EC),
    Color(0xFFEEF2FF),
    Color(0xFFFFF7ED),
    Color(0xFF00875A),
    Color(0xFF3730A3),
    Color(0xFFC2410C),
)

/**
 * Colors are ARGB, with alpha in the top byte, so 0x1AFFFFFF is white at 26/255, about 10%
 * opacity, and lets the dark gradient show through.
 */
val DarkBrand = BrandPalette(
    Brush.verticalGradient(listOf(Color(0xFF080E0A), Color(0xFF0C1510))),
    Brush.linearGradient(listOf(Color(0xFF00562F), Color(0xFF00875A))),
    Color(0xFFFFFFFF),
    Color(0xB3FFFFFF),
    Color(0x1AFFFFFF),
    Color(0x14FFFFFF),
    Color(0xFFE2EDE6),
    Color(0xFF7FA38E),
    Color(0xFF111A13),
    Color(0xFF1E2E21),
    Color(0xFF00D68F),
    Color(0xFF002B17),
    Brush.linearGradient(listOf(Color(0xFF00875A), Color(0xFF00D68F))),
    Color(0xFF00D68F),
    Color(0xFFFF6B6B),
    Color(0xFF1A3323),
    Color(0xFF00D68F),
    Color(0xFF00D68F),
    Color(0x1A00D68F),
    Color(0xFF0A2417),
    Color(0xFF0F0E2A),
    Color(0xFF261708),
    Color(0xFF00D68F),
    Color(0xFF818CF8),
    Color(0xFFFB923C),
)

/**
 * A static local does not track which composables read it, so providing a new palette recomposes
 * the whole subtree under the provider. When nothing is provided, LightBrand is the default.
 */
val LocalBrand = staticCompositionLocalOf { LightBrand }

/**
 * Must be read inside composition; each read returns the nearest provided palette.
 */
val brand: BrandPalette
    @Composable get() = LocalBrand.current

/** Full-screen background filled with the palette's gradient. */
@Composable
fun MintBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier is applied before fillMaxSize and the gradient, so any padding passed
    // in shrinks the painted area.
    Box(modifier = modifier.fillMaxSize().background(brand.bgGradient)) { content() }
}

/** Card with the palette's fill, a thin border and a light shadow. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(20.dp),
    content: @Composable () -> Unit,
) {
    // Zero tonal elevation means depth comes only from the shadow and the border.
    Surface(
        modifier = modifier,
        shape = shape,
        color = brand.card,
        tonalElevation = 0.dp,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, brand.cardBorder),
        content = content,
    )
}

/** Circular button with an icon, above a small muted label. */
@Composable
fun CircleAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    pill: Color = brand.pill,
    onPill: Color = brand.onPill,
) {
    // The pill and onPill defaults are resolved from brand where this is composed; callers pass
    // other colors to restyle a single button.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the circle takes the click, not the label beneath it.
        Surface(
            onClick = onClick,
            shape = CircleShape,
            color = pill,
            shadowElevation = 6.dp,
        ) {
            // The 56dp circle gives the 22dp icon a larger tap target around it.
            Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
                // The icon's accessibility text is the same label that is shown below the circle.
                Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = onPill)
            }
        }
        Text(label, style = MaterialTheme.typography.labelSmall, color = brand.muted, fontWeight = FontWeight.Medium)
    }
}

/** Circular avatar showing the upper-cased first letter of [nombre], or "?" when it is blank. */
@Composable
fun InicialAvatar(nombre: String, size: Int = 44) {
    // For example, "  maría " trims to "maría" and becomes "M". An empty or all-space name has no
    // first character, so the avatar shows "?".
    val inicial = nombre.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
    // size is taken in dp, so the default of 44 draws a 44dp circle.
    Box(
        modifier = Modifier.size(size.dp).background(brand.avatarBg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(inicial, fontWeight = FontWeight.Bold, color = brand.avatarText, style = MaterialTheme.typography.titleSmall)
    }
}
