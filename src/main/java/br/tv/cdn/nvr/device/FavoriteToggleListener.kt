/*
 * Toggles a camera's favorite state on a button press. Each press flips the label, sends an add or
 * delete request through FavoritesRepository, stores the result in GlobalVariables.favorites and
 * then inverts a shared BooleanRef. That flag is the only state kept between clicks, so whoever
 * builds the listener must seed it with the camera's current status. Mode 0 works from
 * CameraDetails and a CameraDTO, and any other mode works from DeviceCamDetails and a ref to a
 * possibly null camera.
 */
package br.tv.cdn.nvr.device

import android.content.SharedPreferences
import android.view.View
import android.widget.Button

import androidx.fragment.app.Fragment

import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.user.FavoritesAddDTO
import br.tv.cdn.nvr.user.FavoritesRepository

import kotlin.jvm.internal.Ref

class FavoriteToggleListener (
    private val favoriteFlag: Ref.BooleanRef,
    private val button: Button,
    private val fragment: Fragment,
    private val preferences: SharedPreferences,
    private val camera: Any,
    private val view: View,
    private val mode: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // true means the camera is currently a favorite, so this press removes it and puts
                // the add label back on the button.
                val currentState = favoriteFlag.element
                val cam = fragment as CameraDetails
                val cameraItem = camera as CameraDTO
                val newData = if (currentState) {
                    button.setText(cam.getText(R.string.favorite_btn))
                    // The label changes before the request and whatever its outcome; a missing
                    // token key yields an empty string, and a repository is still built with it.
                    val token = preferences.getString("token", "")
                    val mosaic = token?.let { tokenValue -> FavoritesRepository(this.view.context, tokenValue) }
                    mosaic?.deleteFavorites(token, cameraItem.id)
                } else {
                    button.setText(cam.getText(R.string.favorite_btn_rm))
                    val payload = FavoritesAddDTO(cameraItem.id)
                    val token = preferences.getString("token", "")
                    val mosaic = token?.let { tokenValue -> FavoritesRepository(this.view.context, tokenValue) }
                    mosaic?.addFavorite(token, payload)
                }
                // Both branches write the repository call's result to GlobalVariables.favorites.
                // If no repository was built, null is written.
                GlobalVariables.favorites = newData
                // Flipped only after the request, so the next press takes the opposite branch.
                favoriteFlag.element = !currentState
            }

            else -> {
                val currentState = favoriteFlag.element
                val deviceCam = fragment as DeviceCamDetails
                // The ref may hold no camera, in which case a null id is sent to both delete and
                // add.
                val cameraRef = camera as Ref.ObjectRef<CameraDTO?>
                val newData = if (currentState) {
                    button.setText(deviceCam.getText(R.string.favorite_btn))
                    val token = preferences.getString("token", "")
                    val mosaic = token?.let { tokenValue -> FavoritesRepository(this.view.context, tokenValue) }
                    val camId = cameraRef.element?.id
                    mosaic?.deleteFavorites(token, camId)
                } else {
                    button.setText(deviceCam.getText(R.string.favorite_btn_rm))
                    val payload = FavoritesAddDTO(cameraRef.element?.id)
                    val token = preferences.getString("token", "")
                    val mosaic = token?.let { tokenValue -> FavoritesRepository(this.view.context, tokenValue) }
                    mosaic?.addFavorite(token, payload)
                }
                GlobalVariables.favorites = newData
                favoriteFlag.element = !currentState
            }
        }
    }
}
