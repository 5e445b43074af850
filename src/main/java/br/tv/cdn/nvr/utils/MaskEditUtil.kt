/*
 * Formats an EditText as the user types, using a pattern where '#' takes the next input character
 * and any other character is a literal separator. The watcher strips separators, rebuilds the
 * masked text and writes it back with setText. That write fires onTextChanged again, so
 * skipNextChange makes the second call only store the stripped text in previousDigits. The next
 * real edit compares against it to tell typing from deleting.
 */
package br.tv.cdn.nvr.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MaskEditUtil {
    companion object {
        /** The watcher that keeps editText in the given mask ('#' takes a digit). */
        fun mask(editText: EditText, mask: String): TextWatcher = MaskTextWatcher(mask, editText)
    }

    class MaskTextWatcher(mask: String, editText: EditText) : TextWatcher {
        private val mask = mask
        private val editText = editText
        private var skipNextChange = false
        private var previousDigits = ""

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            var current = s.toString()

            // Strip mask separators from input
            current = current.replace(".", "")
            current = current.replace("-", "")
            current = current.replace("/", "")
            current = current.replace("(", "")
            current = current.replace("''", "")
            current = current.replace(":", "")
            current = current.replace(")", "")

            if (!skipNextChange) {
                var maskedInput = ""
                var i = 0

                for (m in mask.toCharArray()) {
                    // Separators are inserted only when the stripped input grew. With mask
                    // "##-##", going from "12" to "123" gives "12-3", while deleting from "12-34"
                    // leaves "123" with no separator.
                    if (m != '#' && current.length > previousDigits.length) {
                        maskedInput += m
                        continue
                    }

                    try {
                        // Reading past the end of the input throws, which ends the loop, so output
                        // stops at the last input character.
                        maskedInput += current.get(i)
                    } catch (e: Exception) {
                        break
                    }
                    i++
                }

                skipNextChange = true
                editText.setText(maskedInput)
                editText.setSelection(maskedInput.length)
            } else {
                previousDigits = current
                skipNextChange = false
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }
}
