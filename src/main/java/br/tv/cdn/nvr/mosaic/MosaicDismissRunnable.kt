/*
 * Dismisses the adapter's spinner dialog when run; every mode branch does the same, and a null
 * dialog is skipped.
 */
package br.tv.cdn.nvr.mosaic

class MosaicDismissRunnable(private val adapter: MosaicAdapter, private val mode: Int) : Runnable {
    override fun run() {
        when(mode){
            0 -> {
                adapter.spinnerDialog?.dismiss()
            }
            1 -> {
                adapter.spinnerDialog?.dismiss()

            }
            else -> {
                adapter.spinnerDialog?.dismiss()

            }
        }
    }
}
