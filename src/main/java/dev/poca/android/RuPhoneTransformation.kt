/*
 * Formats up to ten digits typed by the user as "+7 (XXX) XXX-XX-XX" for display only, leaving the
 * stored text unchanged. filter strips non-digits, builds the formatted string, and then records
 * where each digit lands in it. The resulting offsets array drives the cursor mapping in both
 * directions.
 */
package dev.poca.android

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class RuPhoneTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text.filter(Char::isDigit).take(10)
        // Empty input shows nothing rather than a bare "+7 (" prefix, so the identity mapping
        // stays valid.
        if (source.isEmpty()) return TransformedText(AnnotatedString(""), OffsetMapping.Identity)
        val output = buildString {
            append("+7 (")
            source.forEachIndexed { index, char ->
                when (index) {
                    3 -> append(") ")
                    6 -> append('-')
                    8 -> append('-')
                }
                append(char)
            }
        }
        // Position of each digit inside the formatted "+7 (XXX) XXX-XX-XX" text.
        val offsets = IntArray(source.length)
        var index = 0
        // Starts at 4, the length of "+7 (". Digits 0 to 2 land at 4, 5 and 6, and index 3 skips
        // ") ", putting digit 3 at 9.
        var transformed = 4
        while (index < source.length) {
            when (index) {
                3 -> transformed += 2
                6, 8 -> transformed += 1
            }
            offsets[index] = transformed
            transformed += 1
            index += 1
        }
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = when {
                // Offset 0 maps to the first digit (4), so the cursor never sits inside the
                // prefix, and offsets past the last digit map to the end of output.
                offset <= 0 -> offsets.first()
                offset < source.length -> offsets[offset]
                else -> output.length
            }

            override fun transformedToOriginal(offset: Int): Int {
                // Counts the digits placed before the cursor; transformed offset 9 sees digits at
                // 4, 5 and 6, giving original offset 3.
                return offsets.count { it < offset }.coerceAtMost(source.length)
            }
        }
        return TransformedText(AnnotatedString(output), mapping)
    }
}
