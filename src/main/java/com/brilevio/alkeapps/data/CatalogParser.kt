/*
 * Turns a JSON document with a top-level "apps" array into AppEntry objects, dropping malformed
 * items instead of failing. parse walks the array, toEntry maps each object's fields with
 * defaults, and toStringList cleans the nested string arrays.
 */
package com.brilevio.alkeapps.data

import org.json.JSONArray
import org.json.JSONObject

/** Parses catalog JSON into a list of [AppEntry]. */
object CatalogParser {
    fun parse(json: String): List<AppEntry> {
        // A missing or non-array "apps" key yields an empty list, but text that is not a JSON
        // object makes the JSONObject constructor throw.
        val apps = JSONObject(json).optJSONArray("apps") ?: return emptyList()
        return buildList {
            for (i in 0 until apps.length()) {
                // Non-object elements and entries without an id or name are skipped, so the result
                // can be shorter than the array.
                apps.optJSONObject(i)?.toEntry()?.let(::add)
            }
        }
    }

    private fun JSONObject.toEntry(): AppEntry? {
        // The return inside ifBlank leaves toEntry, rejecting the whole entry when id or name is
        // absent or blank.
        val id = optString("id").ifBlank { return null }
        val name = optString("name").ifBlank { return null }
        // Absent fields fall back to empty strings or 0, category defaults to "Other", and minSdk
        // is read from the "sdk" key with a default of 26.
        return AppEntry(
            id = id,
            name = name,
            packageName = optString("package"),
            versionName = optString("versionName"),
            versionCode = optInt("versionCode"),
            sizeBytes = optLong("sizeBytes"),
            sha256 = optString("sha256"),
            iconAsset = optString("iconAsset"),
            category = optString("category").ifBlank { "Other" },
            tagline = optString("tagline"),
            features = optJSONArray("features").toStringList(),
            screenshots = optJSONArray("screenshots").toStringList(),
            changelog = optJSONArray("changelog").toStringList(),
            apkUrl = optString("apkUrl"),
            minSdk = optInt("sdk", 26),
            updated = optString("updated"),
        )
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                // Blank items are dropped, so the list holds only non-blank strings.
                optString(i).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }
}
