/*
 * Saves and restores one JSON backup string under a fixed folder and file name, choosing the
 * storage route by Android version. On Android 10 and later, guardar inserts a new Downloads
 * entry through MediaStore, and once it is written deletes the previous one and renames the new
 * one to the fixed name; leer queries the same path and name pair. On older versions both
 * methods work on a plain file in the app's external files directory. Both methods catch every
 * exception, so callers only ever see false or null.
 */
package com.zenrefen.fiado

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Copia de seguridad en un archivo JSON dentro de Descargas/ZenrefenFiado
 * (vía MediaStore en Android 10+). En Android 9 o menos se usa una carpeta
 * externa propia de la app.
 *
 * El JSON se guarda en claro, legible fuera de esta app.
 */
object Respaldo {

    private const val CARPETA = "ZenrefenFiado"
    private const val ARCHIVO = "respaldo_fiado.json"
    /**
     * The insert uses this as is, while the delete and query selections add a trailing slash to
     * it.
     */
    private val REL_PATH = "${Environment.DIRECTORY_DOWNLOADS}/$CARPETA"

    /** Escribe (sobreescribe) el JSON en Descargas/ZenrefenFiado. No lanza. */
    fun guardar(ctx: Context, json: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = ctx.contentResolver
                val coleccion = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                val valores = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, ARCHIVO)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, REL_PATH)
                }
                // The new copy is written first: a null URI or stream, or a failed write, ends the
                // save with false and leaves the previous backup in place.
                val uri = resolver.insert(coleccion, valores) ?: return false
                val escrito = runCatching { resolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) } }
                if (escrito.getOrNull() == null) { resolver.delete(uri, null, null); return false }
                // Sobreescribir: borrar la versión anterior si existe, y dar el nombre fijo a la
                // nueva (MediaStore renames an insert whose name is taken: "respaldo_fiado (1).json").
                resolver.delete(
                    coleccion,
                    "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?" +
                        " AND ${MediaStore.MediaColumns._ID}<>?",
                    arrayOf("$REL_PATH/", ARCHIVO, ContentUris.parseId(uri).toString())
                )
                val nombre = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, ARCHIVO) }
                resolver.update(uri, nombre, null, null) > 0
            } else {
                // Android 9 o menos: carpeta propia de la app.
                val dir = File(ctx.getExternalFilesDir(null), CARPETA)
                // The mkdirs result is ignored; if the folder still does not exist, writeText
                // throws and the catch returns false. The copy is written beside the backup and
                // then moved over it, so a failed write leaves the previous one.
                dir.mkdirs()
                File(dir, "$ARCHIVO.tmp").apply { writeText(json) }.renameTo(File(dir, ARCHIVO))
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Lee el JSON desde Descargas/ZenrefenFiado; null si no existe o falla. */
    fun leer(ctx: Context): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = ctx.contentResolver
                val coleccion = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                val proyeccion = arrayOf(MediaStore.MediaColumns._ID)
                val seleccion = "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?"
                // Matching on both relative path and display name finds the entry that guardar
                // inserted.
                resolver.query(coleccion, proyeccion, seleccion, arrayOf("$REL_PATH/", ARCHIVO), null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            val id = c.getLong(0)
                            val uri = ContentUris.withAppendedId(coleccion, id)
                            // The return inside the inline use block exits leer itself with the
                            // file text, and only the first matching row is read.
                            resolver.openInputStream(uri)?.bufferedReader()?.use { return it.readText() }
                        }
                    }
                null
            } else {
                val f = File(File(ctx.getExternalFilesDir(null), CARPETA), ARCHIVO)
                // A missing file gives null here rather than an exception.
                if (f.exists()) f.readText() else null
            }
        } catch (_: Exception) {
            null
        }
    }
}
