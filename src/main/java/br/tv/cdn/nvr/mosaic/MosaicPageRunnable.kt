/*
 * When run, registers a MosaicPageChangeCallback on the shared GlobalVariables pager, then moves
 * the adapter's own pager to the given page without a scroll animation.
 */
package br.tv.cdn.nvr.mosaic

import android.content.SharedPreferences
import android.widget.TextView

class MosaicPageRunnable(private val adapter: MosaicAdapter, private val page: Int, private val editor: SharedPreferences.Editor, private val button: TextView) : Runnable {
    override fun run() {
        // Registers the page change callback, then moves to the given page
        GlobalVariables.viewPager?.registerOnPageChangeCallback(
            MosaicPageChangeCallback(
                adapter,
                editor,
                button
            )
        )
        adapter.viewPager.setCurrentItem(page, false)
    }
}
