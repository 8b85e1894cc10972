/*
 * Reads phone numbers from the device contacts provider, cleans them, and pairs each with a
 * display name. syncDeviceContacts sends that list with the token to the API client and returns
 * the client's pair of counts. loadServerContacts only forwards the token to fetch the server's
 * contact list.
 */
package dev.poca.android

import android.content.Context
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactsRepository(private val api: ApiClient) {
    suspend fun readDeviceContacts(context: Context): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
        )
        // Keyed by cleaned phone so each number appears once; putIfAbsent keeps the first name
        // seen, which is the alphabetically earliest because rows are sorted by name ascending.
        val byPhone = mutableMapOf<String, String>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val normalizedIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
            while (cursor.moveToNext()) {
                // Prefers the normalized number, falling back to the NUMBER column when it is null
                // or blank.
                val raw = cursor.getString(normalizedIndex).orEmpty().ifBlank {
                    cursor.getString(numberIndex).orEmpty()
                }
                val phone = raw.cleanPhoneForSync()
                if (phone.isBlank()) continue
                // A blank or missing name falls back to the phone itself.
                val name = cursor.getString(nameIndex).orEmpty().trim().ifBlank { phone }
                byPhone.putIfAbsent(phone, name)
            }
        }
        byPhone.map { (phone, name) -> phone to name }
    }

    suspend fun syncDeviceContacts(context: Context, token: String): Pair<Int, Int> {
        val contacts = readDeviceContacts(context)
        // Skips the network call when no usable numbers were found.
        if (contacts.isEmpty()) return 0 to 0
        return api.syncContacts(token, contacts)
    }

    suspend fun loadServerContacts(token: String): List<ContactItem> = api.contacts(token)
}

// Keeps only digits (and a leading "+"); numbers shorter than 5 digits are dropped.
private fun String.cleanPhoneForSync(): String {
    val trimmed = trim()
    val digits = buildString {
        for (char in trimmed) if (char.isDigit()) append(char)
    }
    // For example, "+1 (23) 4" has four digits and yields "", while "+44 20 7946" yields
    // "+44207946"; the plus is kept only if the trimmed input starts with it.
    if (digits.length < 5) return ""
    return if (trimmed.startsWith("+")) "+$digits" else digits
}
