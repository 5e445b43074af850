/*
 * Replaces accented Latin vowels and Y by position across two parallel strings of equal order; any
 * character not listed passes through unchanged.
 */
package br.tv.cdn.nvr.utils

fun String.removeAccents(): String {
    val buffer = StringBuilder(length)
    forEach {
        var replacement = it
        "ÀÁÂÃÄÅàáâãäåÈÉÊËèéêëÌÍÎÏìíîïÒÓÔÕÖØòóôõöøÙÚÛÜùúûüÝýÿ"
            .indexOf(replacement).takeIf { index -> index >= 0 }
            ?.let { index -> replacement = "AAAAAAaaaaaaEEEEeeeeIIIIiiiiOOOOOOooooooUUUUuuuuYYyy"[index] }
        buffer.append(replacement)
    }
    return buffer.toString()
}
