/*
 * Checks a CPF number. Dots and hyphens are stripped first, and the result must be 11 characters
 * long and must not be one digit repeated. Its last two digits must equal two check digits
 * computed modulo 11 with descending weights: the first over digits one to nine, the second over
 * digits one to ten.
 */
package br.tv.cdn.nvr.utils.validation

import java.util.InputMismatchException

object CPFValidator {
    fun isValidCpf(cpf: String): Boolean {
        val CPF_INVALIDOS = arrayOf(
            "00000000000", "11111111111", "22222222222", "33333333333",
            "44444444444", "55555555555", "66666666666", "77777777777",
            "88888888888", "99999999999"
        )
        var cpf = cpf
        // considera-se erro CPF's formados por uma sequencia de numeros iguais
        cpf = cpf.replace("-", "").replace(".", "")
        // Rejecting here, before any indexing, keeps cpf[9] and cpf[10] in range below.
        if (cpf == CPF_INVALIDOS[0] || cpf == CPF_INVALIDOS[1] || cpf == CPF_INVALIDOS[2] || cpf == CPF_INVALIDOS[3] || cpf == CPF_INVALIDOS[4] || cpf == CPF_INVALIDOS[5] || cpf == CPF_INVALIDOS[6] || cpf == CPF_INVALIDOS[7] || cpf == CPF_INVALIDOS[8] || cpf == CPF_INVALIDOS[9] || cpf.length != 11) {
            return false
        }

        var digito1 = 0
        var digito2 = 0
        var resto = 0
        var contador = 10

        var i = 0
        // First check digit: weights 10 down to 2. For 11144477735 the sum is 162, 162 % 11 = 8
        // and 11 - 8 = 3, which matches cpf[9]; results of 10 or 11 map to '0'.
        while (i < 9) {
            try {
                val cpfNumerico = cpf[i] - '0'
                digito1 += (contador) * cpfNumerico
                contador--
            } catch (e: InputMismatchException) {
                return false
            }
            i++
        }
        resto = digito1 % 11
        val digitoChar1 = when {
            (11 - resto) == 10 || (11 - resto) == 11 -> '0'
            else -> ((11 - resto) + '0'.code).toChar()
        }
        contador = 11
        var j = 0
        // Second check digit: weights 11 down to 2 over ten digits, including the first check
        // digit. For the same number the sum is 204, 204 % 11 = 6 and 11 - 6 = 5, which matches
        // cpf[10].
        while (j < 10) {
            try {
                val cpfNumerico = cpf[j] - '0'
                digito2 += (contador) * cpfNumerico
                contador--
            } catch (e: InputMismatchException) {
                return false
            }
            j++
        }
        resto = digito2 % 11
        val digitoChar2 = when {
            (11 - resto) == 10 || (11 - resto) == 11 -> '0'
            else -> ((11 - resto) + '0'.code).toChar()
        }

        return digitoChar1 == cpf[9] &&
                digitoChar2 == cpf[10]
    }
}
