/*
 * Checks the CPF and CEP validators and MaskEditUtil's text watcher; Robolectric is used only so
 * that EditText can be built from the application context. The CPF cases cover each check digit, a
 * number of repeated digits and an input that is too short. The CEP cases cover the optional
 * hyphen, a misplaced hyphen and a letter.
 */
package br.tv.cdn.nvr.user

import android.widget.EditText
import br.tv.cdn.nvr.utils.MaskEditUtil
import br.tv.cdn.nvr.utils.validation.CEPValidator
import br.tv.cdn.nvr.utils.validation.CPFValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The CPF and CEP rules and masks the user and profile forms rest on. */
@RunWith(RobolectricTestRunner::class)
class UserRulesTest {

    @Test
    fun cpfNeedsBothCheckDigitsAndRejectsRepeatedDigits() {
        assertTrue(CPFValidator.isValidCpf("529.982.247-25"))
        // Plain digits without separators are accepted too.
        assertTrue(CPFValidator.isValidCpf("11144477735"))
        // Changing the last check digit fails; the next line changes the first check digit
        // instead.
        assertFalse(CPFValidator.isValidCpf("529.982.247-24"))
        assertFalse(CPFValidator.isValidCpf("529.982.247-15"))
        // Eleven equal digits are rejected even though their check digits work out, each being 1.
        assertFalse(CPFValidator.isValidCpf("111.111.111-11"))
        // Ten digits: one short.
        assertFalse(CPFValidator.isValidCpf("5299822472"))
    }

    @Test
    fun cepIsEightDigitsWithAnOptionalHyphen() {
        assertTrue(CEPValidator.isValidCep("01310-100"))
        assertTrue(CEPValidator.isValidCep("01310100"))
        // Seven digits with the hyphen misplaced, though the string is eight characters long.
        assertFalse(CEPValidator.isValidCep("0131-010"))
        assertFalse(CEPValidator.isValidCep("01310-10a"))
    }

    @Test
    fun masksPlaceSeparatorsAsDigitsAreTyped() {
        val cpf = EditText(RuntimeEnvironment.getApplication())
        cpf.addTextChangedListener(MaskEditUtil.mask(cpf, "###.###.###-##"))
        "52998224725".forEach { cpf.append(it.toString()) }
        assertEquals("529.982.247-25", cpf.text.toString())
        val cep = EditText(RuntimeEnvironment.getApplication())
        cep.addTextChangedListener(MaskEditUtil.mask(cep, "#####-###"))
        // Nine digits are cut to the mask's eight: the trailing 9 is dropped.
        cep.setText("013101009")
        assertEquals("01310-100", cep.text.toString())
    }
}
