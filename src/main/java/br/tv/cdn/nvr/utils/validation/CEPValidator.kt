/*
 * Accepts a CEP when, with hyphens removed, exactly eight digits remain.
 */
package br.tv.cdn.nvr.utils.validation

object CEPValidator {
    fun isValidCep(value: String): Boolean {
        val cep = value.replace("-", "")
        if (cep.length == 8 && Regex("\\d+").matches(cep)) return true
        return false
    }
}
