package com.zenrefen.fiado

import androidx.lifecycle.ViewModelProvider
import com.zenrefen.fiado.data.FiadoDatabase
import com.zenrefen.fiado.stubs.DescargasProvider
import com.zenrefen.fiado.stubs.ServidorNube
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
            (get(null) as FiadoDatabase?)?.close()
            set(null, null)
        }
        // The view model factory caches the first test's Application (its database and prefs).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
        DescargasProvider.registrar()
        System.setProperty("fiado.api", (servidor ?: compartido).url)
    }

    companion object {
        val compartido: ServidorNube by lazy { ServidorNube().iniciar() }
    }
}
