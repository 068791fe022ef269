/*
 * checkForUpdate asks BASE_URL's app/latest-version and publishes the reply as updateState, which
 * is available only when the server's versionCode exceeds BuildConfig.VERSION_CODE and an apkUrl
 * is present. downloadUpdate acts only on that available state, so it needs an earlier successful
 * check. It saves the APK under cacheDir/updates, starts the installer and resets the state.
 * dismiss and every failure also reset it to the hidden default.
 */
package com.evnotia.android.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.evnotia.android.BuildConfig
import com.evnotia.android.di.AppModule
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** What the update prompt shows; [available] false keeps it hidden. */
data class UpdateState(
    val available: Boolean = false,
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = ""
)

/**
 * Asks the API host for the newest app version and, on request, downloads its APK into the
 * folder that res/xml/file_paths shares through the FileProvider and opens the installer.
 */
@Singleton
class UpdateService @Inject constructor() {

    /**
     * Parsed form of the version reply; versionName and apkUrl may be missing, so both are
     * nullable.
     */
    private data class LatestVersion(
        @SerializedName("versionCode") val versionCode: Int,
        @SerializedName("versionName") val versionName: String?,
        @SerializedName("apkUrl") val apkUrl: String?
    )

    private val client = OkHttpClient()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later downloadUpdate
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _updateState = MutableStateFlow(UpdateState())
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    suspend fun checkForUpdate() {
        /**
         * An exception, a non-2xx status or a body that fails to parse all end in the hidden
         * default state instead of propagating.
         */
        _updateState.value = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(AppModule.BASE_URL + "app/latest-version").build()
                client.newCall(request).execute().use { response ->
                    val latest = response.body?.string()
                        ?.takeIf { response.isSuccessful }
                        ?.let { Gson().fromJson(it, LatestVersion::class.java) }
                    // Example: installed version 12 and server version 13 with an apkUrl shows the
                    // prompt; server version 12, or 13 with an empty apkUrl, keeps it hidden.
                    if (latest != null && latest.versionCode > BuildConfig.VERSION_CODE && !latest.apkUrl.isNullOrEmpty()) {
                        UpdateState(true, latest.versionCode, latest.versionName ?: "", latest.apkUrl)
                    } else UpdateState()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao verificar atualização: ${e.message}")
                UpdateState()
            }
        }
    }

    fun downloadUpdate(context: Context) {
        // The state is read once before launching, so the download keeps that version and URL even
        // if the flow changes meanwhile.
        val state = _updateState.value
        if (!state.available) return
        val appContext = context.applicationContext
        scope.launch {
            try {
                val dir = File(appContext.cacheDir, "updates").apply { mkdirs() }
                val apk = File(dir, "evnotia-${state.versionCode}.apk")
                client.newCall(Request.Builder().url(state.apkUrl).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    apk.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                }
                // The authority must match a provider declared as packageName plus .fileprovider,
                // or getUriForFile throws and the catch resets the state.
                val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", apk)
                val install = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK is needed because the start comes from an application context; the
                    // read grant lets the installer open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                withContext(Dispatchers.Main) { appContext.startActivity(install) }
                _updateState.value = UpdateState()
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao baixar atualização", e)
                _updateState.value = UpdateState()
            }
        }
    }

    fun dismiss() {
        _updateState.value = UpdateState()
    }

    companion object {
        private const val TAG = "UpdateService"
    }
}
