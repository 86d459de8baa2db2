package com.zenrefen.fiado.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Degradados y colores de la marca usados por la interfaz.
 */
data class BrandPalette(
  val BgGradient: Brush,
  val HeroGradient: Brush,
  val HeroText: Color,
  val HeroMuted: Color,
  val Glass: Color,
  val GlassBorder: Color,
  val Ink: Color,
  val Muted: Color,
  val Card: Color,
  val CardBorder: Color,
  val Pill: Color,
  val OnPill: Color,
  val PillGradient: Brush,
  val Money: Color,
  val Debt: Color,
  val AvatarBg: Color,
  val AvatarText: Color,
  val Accent: Color,
  val Divider: Color,
  // Color de chip por tipo (fiado, préstamo, empeño) y el color de
  // contenido que va sobre cada uno.
  val ChipFia: Color,
  val ChipPrestamo: Color,
  val ChipEmpeno: Color,
  val ChipOnFia: Color,
  val ChipOnPrestamo: Color,
  val ChipOnEmpeno: Color,
)
