package com.zenrefen.fiado

import android.database.sqlite.SQLiteDatabase
import com.zenrefen.fiado.data.FiadoDatabase
import com.zenrefen.fiado.stubs.DescargasProvider
import com.zenrefen.fiado.stubs.ServidorNube
import java.io.File
import org.junit.rules.ExternalResource

/**
 * Test environment, applied before the activity starts: a fresh database (the app's singleton would
 * outlive Robolectric's per-test application), the Downloads stand-in, and the app pointed at a
 * stand-in cloud server (one per test run unless a test passes its own).
 */
class Entorno(private val servidor: ServidorNube? = null) : ExternalResource() {
    override fun before() {
        FiadoDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            // Under Robolectric each test's database opens the first test's file: delete it with the instance.
            (get(null) as FiadoDatabase?)?.let { vieja ->
                val ruta = vieja.openHelper.writableDatabase.path
                vieja.close()
                ruta?.let { SQLiteDatabase.deleteDatabase(File(it)) }
            }
            set(null, null)
        }
        DescargasProvider.registrar()
        System.setProperty("fiado.api", (servidor ?: compartido).url)
    }

    companion object {
        val compartido: ServidorNube by lazy { ServidorNube().iniciar() }
    }
}
