/*
 * Builds the login screen, assigns every view and service that LoginClickListener reads, and
 * attaches that listener last. When an "org_name" preference exists, it builds a logo URL from it
 * and downloads and shows the image on a background coroutine. In night mode it picks the dark
 * logo instead. onResume hides the action bar and bottom navigation while this screen is showing,
 * and onStop shows them again.
 */
package br.tv.cdn.nvr.auth

import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class LoginFragment : Fragment() {
    /**
     * Used by LoginClickListener as the tag for its success log line.
     */
    val TAG = "LoginFragment"
    /**
     * Every lateinit field below is assigned in onCreateView; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var baseUrl: String
    lateinit var logoView: ImageView
    lateinit var loginButton: Button
    lateinit var etUsername: EditText
    lateinit var etPassword: EditText
    lateinit var tvDetails: TextView
    lateinit var progressBar: ProgressBar
    lateinit var pref: SharedPreferences
    lateinit var authService: AuthService

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.login, container, false)
        loginButton = rootView.findViewById(R.id.login)
        tvDetails = rootView.findViewById(R.id.tvDetails)
        progressBar = rootView.findViewById(R.id.progressBar)
        logoView = rootView.findViewById(R.id.imageView9)
        etUsername = rootView.findViewById(R.id.editTextTextPersonName)
        etPassword = rootView.findViewById(R.id.editTextTextPassword)
        tvDetails.movementMethod = LinkMovementMethod.getInstance()

        // A new AuthService is created each time the view is created, bound to that view's
        // context.
        authService= AuthService(rootView.context)

        pref = PreferenceManager.getDefaultSharedPreferences(rootView.context)
        baseUrl="https://cloud.example"

        // A missing or null org_name becomes "", which skips the logo download and leaves the
        // layout's own image. With org "north" the path is baseUrl + "/images/logo_north.png", or
        // ".../logo_dark_north.png" in night mode.
        val org = PreferenceManager.getDefaultSharedPreferences(rootView.context).getString("org_name", "") ?: ""
        if (org.isNotEmpty()) {
            var logoPath = "${baseUrl}/images/logo_${org}.png"

            // Check if dark theme is enabled and modify the logo path accordingly
            if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                logoPath = "${baseUrl}/images/logo_dark_${org}.png"
            }
            // Every "/api" occurrence is removed from the finished path, including any inside
            // baseUrl.
            logoPath = logoPath.replace("/api", "")

            // The download runs on IO within the fragment's lifecycle scope, so it is cancelled
            // when the fragment is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                var bitmap: Bitmap? = null
                try {
                    // Open a connection to the URL
                    val urlConnection = URL(logoPath).openConnection() as HttpURLConnection
                    urlConnection.connect() // Establish the connection

                    // Get the InputStream and decode it into a Bitmap
                    val inputStream: InputStream = urlConnection.inputStream
                    bitmap = inputStream.use {
                        BitmapFactory.decodeStream(it)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // Set the fetched bitmap to logoView
                withContext(Dispatchers.Main) {
                    // The drawable is set even when bitmap is null, so a failed download still
                    // replaces the layout's image.
                    logoView.setImageDrawable(BitmapDrawable(context?.resources, bitmap))
                }
            }
        }
        // The listener is attached only after pref, authService and all views are assigned, since
        // its click handler reads them.
        loginButton.setOnClickListener(LoginClickListener(this))
        return rootView

    }


    /**
     * Both casts require the host to be MainActivity, and the !! throws if the activity has no
     * support action bar.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity).supportActionBar!!.hide()
        (activity as MainActivity).findViewById<View>(R.id.bottom_nav_view)?.visibility = View.GONE

    }

    /**
     * Stopping this fragment, as when the login flow replaces it with the mosaic, restores the
     * action bar and bottom navigation.
     */
    override fun onStop() {
        super.onStop()
        (activity as AppCompatActivity).supportActionBar!!.show()
        (activity as MainActivity).findViewById<View>(R.id.bottom_nav_view)?.visibility = View.VISIBLE
    }

}
