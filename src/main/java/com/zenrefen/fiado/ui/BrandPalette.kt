package com.zenrefen.fiado.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Degradados y colores de la marca usados por la interfaz.
 */
data class BrandPalette(
  val bgGradient: Brush,
  val heroGradient: Brush,
  val heroText: Color,
  val heroMuted: Color,
  val glass: Color,
  val glassBorder: Color,
  val ink: Color,
  val muted: Color,
  val card: Color,
  val cardBorder: Color,
  val pill: Color,
  val onPill: Color,
  val pillGradient: Brush,
  val money: Color,
  val debt: Color,
  val avatarBg: Color,
  val avatarText: Color,
  val accent: Color,
  val divider: Color,
  // Color de chip por tipo (fiado, préstamo, empeño) y el color de
  // contenido que va sobre cada uno.
  val chipFia: Color,
  val chipPrestamo: Color,
  val chipEmpeno: Color,
  val chipOnFia: Color,
  val chipOnPrestamo: Color,
  val chipOnEmpeno: Color,
)
