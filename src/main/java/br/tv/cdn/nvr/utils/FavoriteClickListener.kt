/*
 * Toggles a camera's favorite state when its star button is clicked. It flips the button's
 * selection, stores the matching star drawable in the shared reference, asks the repository to
 * delete or add the favorite, and saves the returned list in GlobalVariables.favorites. After each
 * branch the thumbnail list gets a new adapter built from that updated state. The star is redrawn
 * from the reference, and then, if GlobalVariables.camList is set, its list also gets a fresh
 * adapter over the same cameras.
 */
package br.tv.cdn.nvr.utils

import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.user.FavoritesAddDTO
import br.tv.cdn.nvr.user.FavoritesRepository
import kotlin.jvm.internal.Ref

/**
 * starOnDrawable is a mutable reference, so the drawable chosen here stays in the object the
 * caller passed in.
 */
class FavoriteClickListener(
    val holder: ThumbList.CameraListAdapter.CameraViewHolder,
    val starOnDrawable: Ref.ObjectRef<Drawable?>,
    val favoritesRepository: FavoritesRepository?,
    val token: String,
    val camera: CameraDTO,
    val thumbList: ThumbList
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.starButton.apply star@{
            if (isSelected) {
                isSelected = false
                starOnDrawable.element =
                    ContextCompat.getDrawable(context, android.R.drawable.btn_star_big_off)
                // With no repository the safe call yields null, so favorites is cleared.
                GlobalVariables.favorites = favoritesRepository?.deleteFavorites(
                    token, camera.id
                )

                // A new adapter is built in each branch, after favorites is updated, so the list
                // is rebuilt from the new state.
                thumbList.recyclerView.adapter = thumbList.DvcListAdapter(
                    thumbList.requireContext(),
                    thumbList.camsList,
                    thumbList.globalOrderedCameras
                )
            } else {
                // Mirrors the deselect branch: with no repository, favorites becomes null here as
                // well.
                isSelected = true
                starOnDrawable.element =
                    ContextCompat.getDrawable(context, android.R.drawable.btn_star_big_on)
                GlobalVariables.favorites = favoritesRepository?.addFavorite(
                    token, FavoritesAddDTO(camera.id)
                )

                thumbList.recyclerView.adapter = thumbList.DvcListAdapter(
                    thumbList.requireContext(),
                    thumbList.camsList,
                    thumbList.globalOrderedCameras
                )
            }

            // Runs after either branch, drawing whichever drawable that branch stored in the
            // reference.
            setImageDrawable(starOnDrawable.element)

            // Refresh the camera list screen with this list's cameras
            GlobalVariables.camList?.apply {
                val dvcAdapter = DvcListAdapter(
                    thumbList.camsList, thumbList.globalOrderedCameras
                )
                recyclerView.adapter = dvcAdapter
                dvcAdapter.notifyDataSetChanged()
            }
        }
    }
}
