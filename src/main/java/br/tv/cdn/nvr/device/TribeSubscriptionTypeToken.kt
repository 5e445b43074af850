/*
 * Captures TribeSubscriptionDTO as a Gson type for calls that take a TypeToken.
 */
package br.tv.cdn.nvr.device

import com.google.gson.reflect.TypeToken

class TribeSubscriptionTypeToken : TypeToken<TribeSubscriptionDTO>() {
}
