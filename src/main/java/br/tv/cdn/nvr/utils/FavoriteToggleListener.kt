/*
 * Toggles a camera's favorite state when its star is tapped. The star's selected flag picks
 * deleteFavorites or addFavorite, and the repository's result replaces GlobalVariables.favorites.
 * After either branch, the CamList recycler gets a fresh DvcListAdapter, the star is redrawn from
 * the drawable held in the shared Ref, and the search view collapses. If a ThumbList is stored
 * globally, its recycler is rebuilt too, so both picker tabs show the new favorites.
 */
package br.tv.cdn.nvr.utils

import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.tv.cdn.nvr.device.CameraDTO
import br.tv.cdn.nvr.device.DeviceDTO
import br.tv.cdn.nvr.mosaic.GlobalVariables
import br.tv.cdn.nvr.user.FavoritesAddDTO
import br.tv.cdn.nvr.user.FavoritesRepository
import kotlin.jvm.internal.Ref

class FavoriteToggleListener(
    private val holder: CamList.CameraListAdapter.CameraViewHolder,
    private val starOnDrawable: Ref.ObjectRef<Drawable?>,
    private val favoritesRepository: FavoritesRepository?,
    private val token: String,
    private val camera: CameraDTO,
    private val list: CamList,
    private val adapter: CamList.CameraListAdapter
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val star = holder.starButton
        // This is the state before the tap: selected means the camera is already a favorite, so
        // this tap removes it.
        val ifFave = star.isSelected
        var camsList = list.camsList
        var devices: List<DeviceDTO>;
        if (ifFave) {
            star.isSelected = false;
            // Writing through the Ref lets the code that created this listener see which drawable
            // is current.
            starOnDrawable.element = ContextCompat.getDrawable(star.context, android.R.drawable.btn_star_big_off)
            // favorites becomes null when no repository was given.
            GlobalVariables.favorites = favoritesRepository?.deleteFavorites(token, camera.id);
            devices = list.globalOrderedCameras;
            val cameraListAdapter = list.DvcListAdapter(camsList, devices);
            list.recyclerView.adapter = cameraListAdapter;
        } else {
            star.isSelected = true;
            starOnDrawable.element = ContextCompat.getDrawable(star.context, android.R.drawable.btn_star_big_on);
            val favoritesAddDTO = FavoritesAddDTO(camera.id);
            GlobalVariables.favorites = favoritesRepository?.addFavorite(token, favoritesAddDTO);
            devices = list.globalOrderedCameras;
            val cameraListAdapter = list.DvcListAdapter(camsList, devices);
            list.recyclerView.adapter = cameraListAdapter;
        }
        val cameraIconHolder = holder.typeIcon;
        val context = adapter.context;
        adapter.tintIcon(context, cameraIconHolder);
        // Applied once after the branch, with whichever drawable the branch stored in the Ref.
        star.setCompoundDrawablesWithIntrinsicBounds(starOnDrawable.element, null, null, null);
        list.search.setIconified(true);
        val thumbList = GlobalVariables.thumbList;
        // Skipped when no ThumbList is stored globally; camsList and devices are read again so the
        // thumbnail tab is built from the same data as the list tab.
        if (thumbList != null) {
            camsList = list.camsList;
            devices = list.globalOrderedCameras;
            val cameraListAdapter = thumbList.DvcListAdapter(context, camsList, devices);
            val cameraListRecyclerView: RecyclerView = thumbList.recyclerView;
            cameraListRecyclerView.adapter = cameraListAdapter;
            cameraListAdapter.notifyDataSetChanged();
        }
    }
}
