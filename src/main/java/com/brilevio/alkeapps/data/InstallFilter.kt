/*
 * Three filter choices, each paired with a label string.
 */
package com.brilevio.alkeapps.data

enum class InstallFilter(val label: String) {
    All("Every app"),
    Installed("Installed"),
    NotInstalled("Not installed");
}
