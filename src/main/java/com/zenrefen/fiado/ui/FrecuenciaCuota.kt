/*
 * Lists installment frequencies, each with a display label and an approximate period length in
 * days.
 */
package com.zenrefen.fiado.ui

/** Frecuencia de cobro de un plan de cuotas. */
enum class FrecuenciaCuota(val etiqueta: String, val diasAprox: Int) {
    DIARIA("Diaria", 1),
    SEMANAL("Semanal", 7),
    MENSUAL("Mensual", 30),
    TRIMESTRAL("Trimestral", 90),
    ANUAL("Anual", 365),
}
