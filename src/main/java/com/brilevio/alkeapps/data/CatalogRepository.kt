package com.brilevio.alkeapps.data

import android.content.Context
import com.brilevio.alkeapps.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the catalog from the bundled asset or from the network.
 */
class CatalogRepository(private val context: Context) {

    /**
     * Catalog from the APK's bundled asset; empty when it can't be read or parsed.
     */
    fun bundled(): List<AppEntry> = runCatching {
        // Any open or parse failure yields an empty list instead of throwing.
        context.assets.open(ASSET).bufferedReader().use { CatalogParser.parse(it.readText()) }
    }.getOrDefault(emptyList())

    /**
     * Combines both catalogs by id: remote entries replace local ones with the
     * same id, keeping the order in which ids were first seen.
     * Returns [local] unchanged when [remote] is empty.
     */
    fun merge(local: List<AppEntry>, remote: List<AppEntry>): List<AppEntry> {
        if (remote.isEmpty()) return local
        // LinkedHashMap keeps first-seen order, and replacing a key keeps its slot. E.g. local [a,
        // b] and remote [b', c] give [a, b', c]. Within one list, a later duplicate id wins.
        val byId = local.associateByTo(LinkedHashMap(local.size + remote.size)) { it.id }
        remote.associateByTo(byId) { it.id }
        return byId.values.toList()
    }

    /**
     * Fetches catalog.json from [baseUrl] on the IO dispatcher. Network errors,
     * non-2xx responses and an empty catalog come back as a failed Result.
     */
    suspend fun refresh(baseUrl: String = "https://apps.example"): Result<List<AppEntry>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = URL("${baseUrl.trimEnd('/')}/catalog.json")
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 20_000
                    connection.instanceFollowRedirects = true
                    connection.setRequestProperty("User-Agent", "AlkeApps/${BuildConfig.VERSION_NAME}")
                    // Reading responseCode sends the request, and connect or read errors surface
                    // here as the failed Result.
                    val code = connection.responseCode
                    if (code !in 200..299) throw IOException("HTTP $code")
                    val json = connection.inputStream.bufferedReader().use { it.readText() }
                    // An empty parse counts as a failure, so success always carries at least one
                    // entry.
                    CatalogParser.parse(json).ifEmpty { throw IOException("Catalog was empty") }
                } finally {
                    // Runs on the thrown HTTP or empty-catalog errors too, releasing the
                    // connection.
                    connection.disconnect()
                }
            }
        }

    companion object {
        /** asset name under src/main/assets/ */
        const val ASSET = "catalog.json"
    }
}
