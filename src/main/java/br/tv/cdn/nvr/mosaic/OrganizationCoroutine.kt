/*
 * Loads the manufacturer, tribe-subscription and subscription lists one after another. It
 * publishes a manufacturer id-to-name map and saves all three lists as JSON through the shared
 * editor. It then builds a header logo and installs it as the action bar's custom view. The logo
 * depends on the org_name value that ResourceJob writes before calling run. Each network call goes
 * through the given scope, so a failure propagates to the caller's coroutineScope.
 */
package br.tv.cdn.nvr.mosaic

import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.device.DeviceService
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class OrganizationCoroutine(
    private val editor: SharedPreferences.Editor,
    private val gson: Gson,
    private val adapter: MosaicAdapter,
    private val deviceService: DeviceService
) {
    suspend fun run(scope: CoroutineScope) {
        // Awaiting each async right after starting it keeps the three loads sequential rather than
        // concurrent.
        val manufacturesResponse =
            scope.async {
                loadManufactures(
                    deviceService,
                    adapter
                )
            }.await()

        // If the list is null, manufacturerNames becomes null. With duplicate ids, the last name wins.
        GlobalVariables.manufacturerNames =
            manufacturesResponse?.associate { manufacturer ->
                Pair(
                    manufacturer?.id,
                    manufacturer?.name
                )
            }?.toMutableMap()

        val subscriptionsTribeResponse =
            scope.async {
                loadSubscriptionsTribe(
                    deviceService,
                    adapter
                )
            }.await()
        val subscriptionsResponse =
            scope.async {
                loadSubscriptions(
                    deviceService,
                    adapter
                )
            }.await()

        // Gson writes a null list as the JSON text null. Readers of these keys get that string,
        // not a missing key.
        editor.putString(
            "manufactures",
            gson.toJson(manufacturesResponse)
        )
        editor.putString(
            "subscriptionsTribe",
            gson.toJson(subscriptionsTribeResponse)
        )
        editor.putString(
            "subscriptions",
            gson.toJson(subscriptionsResponse)
        )
        // This apply also commits the user fields that ResourceJob put on the same editor before
        // calling run.
        editor.apply()

        // This is null when the activity is not an AppCompatActivity, and then the container built
        // below is never attached.
        val supportActionBar =
            (adapter.activity as? AppCompatActivity)?.supportActionBar
        val logoImageView = ImageView(adapter.requireContext())
        val prefs =
            PreferenceManager.getDefaultSharedPreferences(adapter.requireContext())
        // org_name is read from the default preferences, not through the editor above.
        val orgName = prefs.getString(
            "org_name",
            ""
        ) ?: ""
        // With an empty org name no download happens. The image view stays blank but is still
        // placed in the action bar.
        if (orgName.isNotEmpty()) {
            var completeLogoUrl =
                "https://cdn.example/images/logo_header_$orgName.png"
            // Night mode uses the dark variant of the header logo
            if (adapter.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            ) {
                completeLogoUrl =
                    "https://cdn.example/images/logo_header_dark_$orgName.png"
            }
            // The download runs on the IO dispatcher. A failed download or undecodable stream gives
            // null, and the bundled logo is shown instead.
            val bitMap =
                withContext(Dispatchers.IO) {
                    try {
                        val url =
                            URL(completeLogoUrl.replace(
                                "/api",
                                ""
                            ))
                        val con =
                            (url.openConnection() as HttpURLConnection).apply {
                                connect()
                            }
                        // use closes the stream even if decoding throws. Only IOException is
                        // caught, so other exceptions reach the caller.
                        con.inputStream.use {
                            BitmapFactory.decodeStream(it)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }
                }
            if (bitMap == null) {
                logoImageView.setImageResource(R.drawable.logo_nuv_rect)
            } else {
                logoImageView.setImageDrawable(BitmapDrawable(
                    adapter.requireContext().resources,
                    bitMap
                ))
            }
        }
        val logoContainer = FrameLayout(adapter.requireContext())
        // The layout spans the full width and wraps its height, with the logo pinned top-centre.
        val layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            )
        // The -25 offset is in dp and is converted to pixels. At density 2.0 the container shifts
        // 50 px to the left.
        val scale = adapter.resources.displayMetrics.density
        val translateX = -25
        logoContainer.translationX = translateX * scale
        logoContainer.addView(logoImageView)
        logoContainer.layoutParams = layoutParams
        supportActionBar?.customView = logoContainer
    }
}
