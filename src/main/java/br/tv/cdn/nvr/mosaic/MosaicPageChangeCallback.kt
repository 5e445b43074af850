/*
 * Reacts to ViewPager2 page selection by storing the index in the adapter, saving it to
 * preferences and refreshing the label text. Scroll events are ignored.
 */
package br.tv.cdn.nvr.mosaic

import android.content.SharedPreferences
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2

/**
 * Updates the on-screen page label and persists the currently selected page.
 */
class MosaicPageChangeCallback(
    private val adapter: MosaicAdapter,
    private val editor: SharedPreferences.Editor,
    private val offset: TextView
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        adapter.currentPage = position

        // The editor is kept for every selection, and apply() writes in the background, so saving
        // the page never blocks paging.
        editor.putInt("pageOffset", position)
        editor.apply()

        adapter.updatePageLabel(offset, position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
