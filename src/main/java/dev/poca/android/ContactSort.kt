package dev.poca.android

/**
 * label holds the display text; top-level private keeps this enum file-local.
 */
private enum class ContactSort(val label: String) {
    NameAsc("По имени (А-Я)"),
    NameDesc("По имени (Я-А)"),
}
