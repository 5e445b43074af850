/*
 * Wraps the authentication endpoints in calls that return a Resource holding a status, data and a
 * user-facing message instead of throwing. Login posts username and password to get a refresh
 * token. It then exchanges that token through getAccessToken, whose request sends it as a Bearer
 * header, and stores the refresh token on the returned DTO. renewSession repeats only that
 * exchange. The three request methods map failures the same way: connection errors and other
 * exceptions to string resources, 400 or 422 to the server's detail text, and 401 to logout, which
 * wipes stored preferences and restarts MainActivity.
 */
package br.tv.cdn.nvr.auth

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.user.User
import br.tv.cdn.nvr.utils.Resource
import br.tv.cdn.nvr.utils.Status
import java.net.ConnectException
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthService(context: Context)  {

    /**
     * Application context used for message strings, preferences and for starting MainActivity from
     * logout.
     */
    val appContext = context
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Default service root; the path /api/nvr-aa/v1/ is appended to it both in init and in
     * getAccessToken.
     */
    val baseUrl = "https://nvr.example"
    val authClient: AuthClient
    val logTag = AuthService::class.java.simpleName

    /**
     * Shared client without auth headers, used by getUserData and login; getAccessToken builds its
     * own client instead.
     */
    init {
        val retrofit = Retrofit.Builder()
            .baseUrl("$baseUrl/api/nvr-aa/v1/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        authClient = retrofit.create(AuthClient::class.java)
    }

    /**
     * Builds a one-off Retrofit whose interceptor adds the given token as a Bearer Authorization
     * header to every request, against serviceUrl rather than the fixed shared client.
     */
    suspend fun getAccessToken(token: String, serviceUrl: String = baseUrl): Resource<AccessTokenDTO> {
        val retrofit = Retrofit.Builder()
            .baseUrl("$serviceUrl/api/nvr-aa/v1/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().addHeader("Authorization", "Bearer $token").build())
                }
                .build())
            .build()

        val authClientInstance = retrofit.create(AuthClient::class.java)
        // Transport failures return early here, so the code below only handles a received HTTP
        // response.
        val response = try {
            authClientInstance.requestAccessToken("" )
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, null, appContext.getString(R.string.error_server_conection))
        } catch (e: Exception) {
            return Resource(Status.ERROR, null, appContext.getString(R.string.unexpected_error))
        }

        return try {
            if (!response.isSuccessful) {
                // Validation errors carry a JSON body whose detail field becomes the message, e.g.
                // a 400 with {"detail":"x"} yields ERROR with message x; a body without detail
                // throws and lands in the unexpected-error catch.
                if (response.code() == 422 || response.code() == 400) {
                    val jsonObj = JSONObject(response.errorBody()!!.string())
                    return Resource(Status.ERROR, null, jsonObj.get("detail").toString())
                } else {
                    // A 401 clears the stored session through logout, yet the method still falls
                    // through to return the unexpected-error Resource.
                    if (response.code() == 401) {
                        logout()
                    }
                }
                Resource(Status.ERROR, null, appContext.getString(R.string.unexpected_error))
            } else {
                // The success data is whatever Gson parsed from the body and can be null when the
                // body is empty.
                Resource(Status.SUCCESS, response.body(), appContext.getString(R.string.success_signin))
            }
        } catch (e: ConnectException) {
            Resource(Status.ERROR, null, appContext.getString(R.string.error_server_conection))
        } catch (e: Exception) {
            Resource(Status.ERROR, null, appContext.getString(R.string.unexpected_error))
        }
    }

    suspend fun getUserData(token: String): Resource<User> {
        val response = try {
            // The token goes into the Authorization header exactly as passed, with no scheme
            // prefix added here.
            authClient.testToken(token)
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, null, appContext.getString(R.string.error_server_conection))
        } catch (e: Exception) {
            Log.i(logTag, e.message.toString())
            return Resource(Status.ERROR, null, appContext.getString(R.string.unexpected_error))
        }

        return try {
            Log.i(logTag, "Status: ${response.code()}; Body: ${response.message()}")
            if (!response.isSuccessful) {
                if (response.code() == 422 || response.code() == 400) {
                    val jsonObj = JSONObject(response.errorBody()!!.string())
                    return Resource(Status.ERROR, null, jsonObj.get("detail").toString())
                } else {
                    if (response.code() == 401) {
                        logout()
                    }
                }
                return Resource(Status.ERROR, null, appContext.getString(R.string.unexpected_error))
            }

            Log.i(logTag, (response.body()).toString())
            Resource(Status.SUCCESS, response.body(), appContext.getString(R.string.success_signin))
        } catch (e: ConnectException) {
            Resource(Status.ERROR, null, appContext.getString(R.string.error_server_conection))
        } catch (e: Exception) {
            Log.i(logTag, e.message.toString())
            Resource(Status.ERROR, null, appContext.getString(R.string.unexpected_error))
        }
    }

    suspend fun login(username: String, password: String): Resource<AccessTokenDTO> {
        val response = try {
            // First step: the credentials are posted as form fields, and a successful answer
            // parses into a RefreshToken object.
            authClient.refreshToken(username, password)
        } catch (e: ConnectException) {
            return Resource(Status.ERROR, null, appContext.getString(R.string.error_server_conection))
        } catch (e: Exception) {
            return Resource(Status.ERROR, null, appContext.getString(R.string.unexpected_error))
        }

        return try {
            if (!response.isSuccessful) {
                if (response.code() == 422 || response.code() == 400) {
                    val jsonObj = JSONObject(response.errorBody()!!.string())
                    return Resource(Status.ERROR, null, jsonObj.get("detail").toString())
                } else {
                    if (response.code() == 401) {
                        logout()
                    }
                }
                Resource(Status.ERROR, null, appContext.getString(R.string.unexpected_error))
            } else {
                // Exchange the refresh token for an access token and keep the refresh token on it
                val resource = response.body()?.let { getAccessToken(it.getRefreshToken()) }
                // The refresh token from the login response is written onto the DTO from the
                // access-token endpoint so callers receive both; on a 401 there, getAccessToken
                // will already have called logout.
                resource?.data?.refreshToken = response.body()!!.getRefreshToken()
                // An ERROR from the exchange is passed through unchanged, and only a successful
                // exchange is rewrapped with the sign-in message; a null login body leaves
                // resource null and ends in the fixed login-error message.
                resource?.let {
                    if (it.status == Status.ERROR) it
                    else Resource(Status.SUCCESS, resource.data, appContext.getString(R.string.success_signin))
                }?: Resource(Status.ERROR, null, "Error de login!")
            }
        } catch (e: ConnectException) {
            Resource(Status.ERROR, null, appContext.getString(R.string.error_server_conection))
        } catch (e: Exception) {
            Resource(Status.ERROR, null, appContext.getString(R.string.unexpected_error))
        }
    }

    /** A new access token for the refresh token, from the service at baseUrl; null on failure. */
    suspend fun renewSession(baseUrl: String, refreshToken: String?): AccessTokenDTO? =
        if (refreshToken.isNullOrBlank()) null else getAccessToken(refreshToken, baseUrl).data

    /**
     * Ends the session: keeps only logoUrl among the default preferences and returns to
     * MainActivity.
     */
    fun logout() {
        try {
            val defPrefs = PreferenceManager.getDefaultSharedPreferences(appContext)

            // Read before clearing so the logo setting survives logout.
            val url = defPrefs.getString("logoUrl", "")

            // The clear and the re-put use separate editors applied in this order, so the wipe
            // does not remove the restored logoUrl.
            defPrefs.edit().clear().apply()

            val editor = defPrefs.edit()
            editor.putString("logoUrl", url)
            editor.apply()
            val i = Intent(appContext, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
                // drops any activities above an existing MainActivity.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            appContext.startActivity(i)
        } catch (e: Exception) {
            println(e)
        }
    }
}
