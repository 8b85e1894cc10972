package dev.poca.android

/**
 * label holds the display text; internal keeps this enum inside the module.
 */
internal enum class ContactSort(val label: String) {
    NameAsc("По имени (А-Я)"),
    NameDesc("По имени (Я-А)"),
}
