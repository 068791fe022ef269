package com.evnotia.android.data.local

import android.content.Context
import android.provider.Settings
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Coleta os Device IDs do dispositivo.
 *
 * Estratégia atual:
 *   - deviceId1: ANDROID_ID
 *   - deviceId2: null
 *   - deviceId3: null
 */
@Singleton
class DeviceFingerprintCollector @Inject constructor(
    @ApplicationContext private val context: Context
) {

    companion object {
        private const val TAG = "DeviceFingerprint"
    }

    /**
     * A fingerprint with every id null or blank reports hasAnyIdentifier false.
     */
    data class DeviceFingerprint(
        val deviceId1: String?,
        val deviceId2: String? = null,
        val deviceId3: String? = null
    ) {
        /** True se ao menos um deviceId foi coletado. */
        val hasAnyIdentifier: Boolean
            get() = !deviceId1.isNullOrBlank() || !deviceId2.isNullOrBlank() || !deviceId3.isNullOrBlank()
    }

    /**
     * Coleta o fingerprint do dispositivo.
     *
     * @return [DeviceFingerprint] com os identificadores disponíveis.
     *         Pode conter deviceId1=null se a leitura falhar.
     */
    fun collect(): DeviceFingerprint {
        // A failed or blank read yields deviceId1 null instead of an exception, so collect itself
        // does not throw from this call.
        val androidId = readAndroidId()
        // Only the masked form is logged; for example "abcdef12" logs as "abcd****".
        Log.d(TAG, "Coletado — androidId: ${androidId.mask()}")
        return DeviceFingerprint(deviceId1 = androidId)
    }

    // ── Métodos privados ──────────────────────────────────────────────────────

    /** Lê o ANDROID_ID; retorna null se vazio ou se a leitura falhar. */
    @Suppress("HardwareIds")
    private fun readAndroidId(): String? = try {
        // A blank value is turned into null, so callers see a single "absent" state.
        Settings.Secure
            .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        // Any exception is swallowed and logged; only its message is written, never the id.
        Log.e(TAG, "Falha ao ler ANDROID_ID: ${e.message}")
        null
    }

    /** Mascara o valor para logs (mostra no máximo os 4 primeiros caracteres). */
    private fun String?.mask(): String {
        if (this.isNullOrBlank()) return "(empty)"
        // Values of four characters or fewer are fully hidden, so a short id cannot appear whole
        // in the log.
        return if (length > 4) "${substring(0, 4)}****" else "****"
    }
}
