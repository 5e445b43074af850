/*
 * Checks the login form of the given LoginFragment, runs its AuthService login off the main
 * thread, and acts on the result on the main thread. On success it stores the tokens in the
 * fragment's preferences, schedules their renewal through MainActivity and swaps in a
 * MosaicAdapter fragment. Every field is read through the fragment, so its views, pref and
 * authService must already be set in onCreateView before a click arrives. While the request runs,
 * the button is hidden and the progress bar shown; only the failure branch restores them.
 */
package br.tv.cdn.nvr.auth

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.mosaic.MosaicAdapter
import br.tv.cdn.nvr.utils.Status

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginClickListener(private val fragment: LoginFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        val username = fragment.etUsername.text.toString()
        val password = fragment.etPassword.text.toString()

        // A blank username stops here with an inline error and no request; the password is checked
        // only after the username passes, so at most one field error is set per click.
        if (username.isBlank()) {
            fragment.etUsername.error = fragment.getString(R.string.put_user)
            return
        }

        if (password.isBlank()) {
            fragment.etPassword.error = fragment.getString(R.string.put_pass)
            return
        }

        // Hiding the button before the request starts keeps a second click from launching another
        // login while one is running.
        fragment.loginButton.visibility = View.GONE
        val imm: InputMethodManager =
            fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is closed through the window token of whatever view holds focus; with
        // nothing focused the token passed is null.
        val v = fragment.activity?.currentFocus
        imm.hideSoftInputFromWindow(v?.windowToken, 0)
        fragment.progressBar.visibility = View.VISIBLE

        // The login call runs on the IO dispatcher in the fragment's lifecycle scope, and the
        // result handling switches back to Main because views may only be touched there.
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            val res = fragment.authService.login(username, password)
            withContext(Dispatchers.Main) {
                when (res.status) {
                    Status.SUCCESS -> {
                        val login: AccessTokenDTO? = res.data
                        login?.let {
                            // The androidx edit block applies the changes asynchronously by
                            // default; the keys "token" and "rToken" are read back elsewhere by
                            // these exact names.
                            fragment.pref.edit {
                                putString("token", it.accessToken)
                                putString("rToken", it.refreshToken)
                            }

                            (fragment.activity as MainActivity).scheduleTokenRenewal(it.expirationTime)
                            Log.i(fragment.TAG, res.toString())
                            val actionBar=(fragment.activity as MainActivity).supportActionBar
                            (fragment.activity as MainActivity).setupHeaderLogo(actionBar)
                            // The new fragment gets "initApp" = true in its arguments and replaces
                            // the content of nav_container; without addToBackStack, pressing back
                            // does not return to the login screen.
                            val mosaicFragment = MosaicAdapter()
                            val transaction = fragment.parentFragmentManager.beginTransaction()
                            val args = Bundle()
                            args.putBoolean("initApp",true)
                            mosaicFragment.arguments = args
                            transaction.replace(
                                R.id.nav_container, mosaicFragment, null)
                            transaction.commit()
                        }
                    }

                    else -> {
                        // Any status other than SUCCESS shows the service's message as a long
                        // toast and brings the button back so the user can try again.
                        Toast.makeText(fragment.context, res.message, Toast.LENGTH_LONG).show()
                        fragment.loginButton.visibility = View.VISIBLE
                        fragment.progressBar.visibility = View.GONE
                    }
                }
            }
        }
    }
}
