/*
 * Declares a Retrofit GET call asking the server whether a device supports event monitoring.
 */
package br.tv.cdn.nvr.device

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface CameraEventAPI {
    @GET("tribes/devices/event-monitoring-support/{id}")
     suspend fun checkEventMonitoring(@Path("id") deviceId: Int): Response<Boolean>

}
