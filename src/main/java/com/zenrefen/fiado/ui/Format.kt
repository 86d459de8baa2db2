/*
 * Formats amounts as currency and epoch milliseconds as date-time or date-only strings, using the
 * es-DO locale.
 */
package com.zenrefen.fiado.ui

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val money = NumberFormat.getCurrencyInstance(Locale("es", "DO"))
private val dateFmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "DO"))

private val dateOnlyFmt = SimpleDateFormat("dd/MM/yyyy", Locale("es", "DO"))

fun Double.asMoney(): String = money.format(this)
/**
 * Times are shown in the device's default time zone.
 */
fun Long.asDate(): String = dateFmt.format(Date(this))
fun Long.asDateOnly(): String = dateOnlyFmt.format(Date(this))
