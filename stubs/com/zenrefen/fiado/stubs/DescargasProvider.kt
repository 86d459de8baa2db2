/*
 * Stand-in for Android's Downloads media provider (MediaStore.Downloads, authority "media"), which
 * Robolectric does not have. It is a small ContentProvider, not the real MediaProvider. It keeps
 * rows (id, display name, relative path, mime type) in memory and their contents as files under
 * the context's cache dir, so that Respaldo.guardar/leer can run on SDK 35. It supports only what
 * Respaldo uses: insert, delete and query with selections of the form "col=? AND col<>?", an
 * update that renames a row, and openFile for reading and writing.
 *
 * With Robolectric 4.18.1, once this provider is registered (see registrar), ContentResolver
 * insert, delete and query reach it directly through ShadowContentResolver. openOutputStream and
 * openInputStream also reach it: they run the real ContentResolver code, which calls openFile
 * below. But closing the stream then fails, because closing a ParcelFileDescriptor goes through
 * Robolectric's FileDescriptorInterceptor, which needs the JVM flag
 * --add-opens java.base/java.io=ALL-UNNAMED (InaccessibleObjectException otherwise; Respaldo
 * catches it and returns false/null). The smallest fix without that flag: insert also registers
 * stream suppliers for the new URI with ShadowContentResolver (registerOutputStreamSupplier and
 * registerInputStreamSupplier), which openOutputStream/openInputStream consult before any
 * provider. They open the row's file with plain FileOutputStream/FileInputStream. Robolectric
 * clears those suppliers between tests, together with the registered providers.
 */
package com.zenrefen.fiado.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.Shadows
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

/** Proveedor en memoria de la colección Descargas de MediaStore, para pruebas. */
open class DescargasProvider : ContentProvider() {

    /** Una fila de la colección; el contenido está en el archivo "<id>". */
    private data class Fila(val id: Long, val nombre: String, val ruta: String, val mime: String?)

    private val filas = LinkedHashMap<Long, Fila>()
    private var siguienteId = 1L

    override fun onCreate(): Boolean = true

    private fun carpeta() = File(context!!.cacheDir, "descargas-provider").apply { mkdirs() }

    private fun archivo(id: Long) = File(carpeta(), id.toString())

    /** Valor de una columna de la fila (null si no tiene). */
    private fun valor(f: Fila, columna: String): Any? = when (columna) {
        MediaStore.MediaColumns._ID -> f.id
        MediaStore.MediaColumns.DISPLAY_NAME -> f.nombre
        MediaStore.MediaColumns.RELATIVE_PATH -> f.ruta
        MediaStore.MediaColumns.MIME_TYPE -> f.mime
        MediaStore.MediaColumns.SIZE -> archivo(f.id).length()
        else -> throw IllegalArgumentException("Columna no soportada: $columna")
    }

    /**
     * Filas que cumplen la URI (una sola si termina en id) y la selección. Only "a=? AND b<>?"
     * is understood: each part must be "columna=?" or "columna<>?", matched to the args in order.
     */
    private fun buscar(uri: Uri, seleccion: String?, args: Array<out String>?): List<Fila> {
        val idUri = uri.lastPathSegment?.toLongOrNull()
        val condiciones = if (seleccion.isNullOrBlank()) emptyList()
        else seleccion.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).map { parte ->
            Regex("\\s*(\\w+)\\s*(=|<>)\\s*\\?\\s*").matchEntire(parte)?.groupValues
                ?: throw IllegalArgumentException("Selección no soportada: $seleccion")
        }
        require(condiciones.size == (args?.size ?: 0)) { "Se esperaban ${condiciones.size} argumentos" }
        return filas.values.filter { f ->
            (idUri == null || f.id == idUri) &&
                condiciones.withIndex().all { (i, c) -> (valor(f, c[1])?.toString() == args!![i]) == (c[2] == "=") }
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val nombre = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        // Like the real MediaStore, a stored RELATIVE_PATH always ends with "/" ("Download/X" ->
        // "Download/X/"), which is what the app's selections ask for.
        val ruta = (values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS)
            .trimEnd('/') + "/"
        val fila = Fila(siguienteId++, libre(nombre, ruta), ruta, values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        archivo(fila.id).writeBytes(ByteArray(0))
        filas[fila.id] = fila
        val item = ContentUris.withAppendedId(uri, fila.id)
        registrarFlujos(item, fila.id)
        return item
    }

    /** Like the real MediaStore, a name already taken in the folder gets " (1)", " (2)"... */
    private fun libre(nombre: String, ruta: String): String {
        val usados = filas.values.filter { it.ruta == ruta }.map { it.nombre }.toSet()
        val punto = nombre.lastIndexOf('.').takeIf { it > 0 } ?: nombre.length
        val otros = generateSequence(1) { it + 1 }.map { "${nombre.take(punto)} ($it)${nombre.drop(punto)}" }
        return (sequenceOf(nombre) + otros).first { it !in usados }
    }

    @Synchronized
    private fun existe(id: Long) = id in filas

    /**
     * Flujos directos al archivo de la fila (ver el comentario del inicio). The output stream
     * always truncates, like mode "w". Once the row is deleted the suppliers give null, and
     * Robolectric then falls back to openFile, which throws FileNotFoundException.
     */
    private fun registrarFlujos(item: Uri, id: Long) {
        val sombra = Shadows.shadowOf(context!!.contentResolver)
        sombra.registerOutputStreamSupplier(item) { if (existe(id)) FileOutputStream(archivo(id)) else null }
        sombra.registerInputStreamSupplier(item) { if (existe(id)) FileInputStream(archivo(id)) else null }
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val borradas = buscar(uri, selection, selectionArgs)
        for (f in borradas) { filas.remove(f.id); archivo(f.id).delete() }
        return borradas.size
    }

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        // Without a projection every supported column is returned; rows keep insertion order.
        val columnas = projection ?: arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
        )
        val cursor = MatrixCursor(columnas)
        for (f in buscar(uri, selection, selectionArgs)) cursor.addRow(columnas.map { valor(f, it) })
        return cursor
    }

    /**
     * Abre el archivo de la fila (uri terminada en id) en el modo pedido ("r", "w", "rw"...).
     * Under Robolectric it is only reached when no stream supplier answers (see above).
     */
    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull()
        if (id == null || id !in filas) throw FileNotFoundException("No existe: $uri")
        return ParcelFileDescriptor.open(archivo(id), ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun getType(uri: Uri): String? =
        uri.lastPathSegment?.toLongOrNull()?.let { filas[it]?.mime }

    /** Only renames: sets DISPLAY_NAME on the matching rows; other columns are not supported. */
    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val nombre = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        require(nombre != null && values.size() == 1) { "update solo cambia ${MediaStore.MediaColumns.DISPLAY_NAME}" }
        val cambiadas = buscar(uri, selection, selectionArgs)
        for (f in cambiadas) filas[f.id] = f.copy(nombre = nombre)
        return cambiadas.size
    }

    companion object {
        /**
         * Registra el proveedor para la autoridad de MediaStore ("media") en Robolectric y lo
         * devuelve. Robolectric resets registered providers after each test, so call this in
         * every test (e.g. in @Before).
         */
        fun registrar(): DescargasProvider =
            Robolectric.setupContentProvider(DescargasProvider::class.java, MediaStore.AUTHORITY)
    }
}
