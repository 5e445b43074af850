/*
 * Builds a Context whose resources use the given language, copying the current configuration so
 * its other settings stay.
 */
package br.tv.cdn.nvr

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

import java.util.Locale

object LocaleHelper {
    fun createLocalizedContext(context: Context, language: String): Context {
        val resources: Resources = context.resources
        val configuration = Configuration(resources.configuration)
        val locale = Locale(language)
        // This also changes the process-wide default locale, which affects formatting outside the
        // returned context.
        Locale.setDefault(locale)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
