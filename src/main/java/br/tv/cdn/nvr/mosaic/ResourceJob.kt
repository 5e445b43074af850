/*
 * Acts on the result of the user-data request. On success with data and an editor, it stores the
 * profile fields and organization name, then runs OrganizationCoroutine to load device lists and
 * the header logo. On error it swaps in the login screen. Any other status does nothing.
 */
package br.tv.cdn.nvr.mosaic

import android.content.SharedPreferences
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.CustomizeService
import br.tv.cdn.nvr.OrganizationDTO
import br.tv.cdn.nvr.auth.LoginFragment
import br.tv.cdn.nvr.device.DeviceService
import br.tv.cdn.nvr.user.User
import br.tv.cdn.nvr.utils.Resource
import br.tv.cdn.nvr.utils.Status.ERROR
import br.tv.cdn.nvr.utils.Status.SUCCESS
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.coroutineScope

class ResourceJob(
    private val resource: Resource<User>,
    private val adapter: MosaicAdapter,
    private val editor: SharedPreferences.Editor?,
    private val baseUrl: String,
    private val customizeService: CustomizeService?,
    private val gson: Gson,
    private val deviceService: DeviceService,
) {
    suspend fun run() {
        when (resource.status) {
            SUCCESS -> {
                // If data or the editor is null, nothing is stored and OrganizationCoroutine does
                // not run.
                resource.data?.let { data ->
                    if (editor != null) {
                        editor?.putString("userData", GsonBuilder().create().toJson(data, User::class.java))

                        // customize is null without a token or a CustomizeService. Then logoUrl
                        // ends in logo_null.png and org_name is stored as null.
                        val customize: OrganizationDTO? =
                            adapter.token?.let {
                                customizeService?.getOrganization(it)
                            }

                        editor?.putString("logoUrl", "$baseUrl/images/logo_${customize?.name}.png")
                        editor?.putString("name", data.name)
                        editor?.putString("org_name", customize?.name)
                        editor?.putString("username", data.username)
                        editor?.putString("email", data.email)
                        // Both flags are required non-null. A user without them throws
                        // NullPointerException here.
                        editor?.putBoolean("is_admin", data.isAdminUser!!)
                        editor?.putBoolean("is_active", data.isActive!!)
                        editor?.putString("tribe_id", data.tribeID)

                        // coroutineScope suspends until OrganizationCoroutine and its loads
                        // finish. Its final apply commits these puts along with the lists.
                        adapter.token?.let {
                            coroutineScope {
                                OrganizationCoroutine(
                                    editor,
                                    gson,
                                    adapter,
                                    deviceService
                                ).run(this)
                            }
                        }
                    }
                }
            }
            ERROR -> {
                // The login fragment replaces nav_container and is added to the back stack, so
                // back returns to the previous screen.
                adapter.parentFragmentManager
                    .beginTransaction()
                    .replace(R.id.nav_container, LoginFragment())
                    .addToBackStack(null)
                    .commit()
            }
            else -> {}
        }
    }
}
