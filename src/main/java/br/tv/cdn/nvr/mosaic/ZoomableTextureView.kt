/*
 * Extends TextureView with pinch zoom, panning and tap handling for a camera tile. One Matrix
 * holds the transform: ScaleListener scales it about the pinch focus, the touch listener
 * translates it while dragging, and each touch event ends with setTransform. Translations are kept
 * between minus the overflow and zero. While the view is zoomed or zooming, paging in the
 * ViewPager is turned off. A tap without movement opens the camera's menu or a camera picker.
 */
package br.tv.cdn.nvr.mosaic

import android.content.Context
import android.app.Dialog
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import br.com.francanetrc.nuv.mobile1.R

class ZoomableTextureView : TextureView {
    /**
     * Every constructor calls applyAttributes, whose touch listener's init sets the lateinit
     * matrixValues and scaleDetector.
     */
    constructor(context: Context) : super(context) { applyAttributes(null) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { applyAttributes(attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { applyAttributes(attrs) }

    /**
     * Scratch copy of the matrix: index 2 is the X translation and index 5 the Y translation.
     */
    private lateinit var matrixValues: FloatArray
    /**
     * Overflow is how far the scaled content exceeds the view. It is set in onScale and stays 0
     * until the first pinch.
     */
    private var overflowX = 0f; private var overflowY = 0f
    private val matrix: Matrix = Matrix()
    /**
     * lastTouch is the point of the previous event; each drag delta is measured from it.
     */
    private val lastTouch = PointF(); private val startTouch = PointF()
    private var minScale = 1f; private var maxScale = 5f
    /**
     * currentScale is the product of all pinch factors, kept between minScale and maxScale.
     */
    private var currentScale = 1f; private var touchState = NONE
    private lateinit var scaleDetector: ScaleGestureDetector

    private fun applyAttributes(attrs: AttributeSet?) {
        val arr = context.theme.obtainStyledAttributes(attrs, R.styleable.ZoomableTextureView, 0, 0)
        try {
            arr.apply { minScale = getFloat(R.styleable.ZoomableTextureView_minScale, minScale); maxScale = getFloat(R.styleable.ZoomableTextureView_maxScale, maxScale) }
        } finally {
            // recycle sits in finally, so the TypedArray is released even if reading fails.
            arr.recycle()
        }
        setOnTouchListener(ZoomOnTouchListeners())
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        var newState = state
        // Only a Bundle from onSaveInstanceState carries the limits; any other state goes to the
        // superclass unchanged.
        if (state is Bundle) {
            minScale = state.getFloat("minScale", minScale)
            maxScale = state.getFloat("maxScale", maxScale)
            newState = state.getParcelable("superState")
        }
        super.onRestoreInstanceState(newState)
    }

    override fun onSaveInstanceState(): Parcelable {
        // Only the limits are saved, not the scale or the matrix, so a recreated view starts
        // unzoomed.
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putFloat("minScale", minScale)
        bundle.putFloat("maxScale", maxScale)
        return bundle
    }

    private inner class ZoomOnTouchListeners : View.OnTouchListener {
        private var touchPoint: PointF = PointF()
        private var startTransX = 0f
        private var startTransY = 0f
        private var moved = false

        init {
            matrixValues = FloatArray(9)
            scaleDetector = ScaleGestureDetector(this@ZoomableTextureView.context, ScaleListener())
        }
        override fun onTouch(v: View, m: MotionEvent): Boolean {
            // The scale detector sees the event first, so a pinch may already have set ZOOM and
            // scaled the matrix before the translation is read below.
            scaleDetector.onTouchEvent(m)
            matrix.getValues(matrixValues)
            startTransX = matrixValues[2]
            startTransY = matrixValues[5]
            touchPoint = PointF(m.x, m.y)
            fun updateState(state: Int) {
                when (m.actionMasked) {
                    // Down and pointer-down both reset lastTouch, so the first move after a new
                    // finger is measured from there.
                    MotionEvent.ACTION_DOWN -> state.also { touchState = it }
                        .also { lastTouch.set(m.x, m.y).also { startTouch.set(lastTouch) } }
                    MotionEvent.ACTION_POINTER_DOWN -> state.also { touchState = it }
                        .also { lastTouch.set(m.x, m.y).also { startTouch.set(lastTouch) } }
                    MotionEvent.ACTION_POINTER_UP -> state.also { touchState = it }
                    MotionEvent.ACTION_UP -> state.also { touchState = it }.also {
                        // A tap without dragging opens the menu of the camera or the camera selection
                        if (!moved && !GlobalVariables.mosaicEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // loadedMap links the touched view to its player, media and camera
                            // data; view, itemView, player and uriString must be non-null or the
                            // !! throws.
                            val objects = GlobalVariables.loadedMap[v]
                            if (objects != null) {
                                objects.apply {
                                    ActiveMenu().showFabContainer(
                                        view!!,
                                        itemView!!,
                                        player!!,
                                        mediaItem,
                                        camera,
                                        device,
                                        index,
                                        position,
                                        uriString!!
                                    )
                                }
                            } else {
                                // For a tile with no entry, a non-cancelable spinner with a
                                // transparent window is shown and passed to the camera selection
                                // dialog.
                                Dialog(v.context).apply {
                                    setContentView(br.com.francanetrc.nuv.mobile1.R.layout.spinner_layout)
                                    setCancelable(false)
                                }.also { dialog ->
                                    dialog.window!!.setBackgroundDrawable(
                                        ColorDrawable(
                                            Color.TRANSPARENT
                                        )
                                    )
                                    val index = GlobalVariables.cacheMap[v]
                                    dialog.show()
                                    MosaicFragment().also {
                                        with(this@ZoomableTextureView.context as AppCompatActivity) {
                                            // A freshly created fragment is not yet added, so it
                                            // is committed under the tag.
                                            // executePendingTransactions then attaches it before
                                            // showCamSelectDialog is called.
                                            if (it.isAdded.not())
                                                supportFragmentManager.beginTransaction().run {
                                                    this.add(
                                                        it,
                                                        "MosaicFragmentTag"
                                                    ); commit()
                                                }.also {
                                                    supportFragmentManager.executePendingTransactions()
                                                }
                                        }
                                    }.also {
                                        it.showCamSelectDialog(
                                            this@ZoomableTextureView.context,
                                            v,
                                            index,
                                            dialog
                                        )
                                    }
                                }
                            }
                        }
                        // moved is cleared on each up event, so the next gesture starts as a
                        // possible tap.
                        moved = false
                    }
                    MotionEvent.ACTION_MOVE -> state.also { touchState = it }.also {
                        when {
                            // The test reads as ZOOM, or DRAG with a scale above minScale; in any
                            // other case paging stays on and the matrix does not move.
                            !(touchState == ZOOM || touchState == DRAG && currentScale > minScale) -> {
                                GlobalVariables.viewPager!!.isUserInputEnabled = true
                            }
                            else -> {
                                GlobalVariables.viewPager!!.isUserInputEnabled = false
                                // The delta runs from lastTouch to this event; lastTouch then
                                // moves on, so no movement is counted twice.
                                var deltaX = touchPoint.x - lastTouch.x
                                var deltaY = touchPoint.y - lastTouch.y
                                deltaX = translateFixBounds(startTransX, deltaX, overflowX)
                                deltaY = translateFixBounds(startTransY, deltaY, overflowY)
                                matrix.postTranslate(deltaX, deltaY)
                                lastTouch.set(touchPoint.x, touchPoint.y)
                                moved = true
                            }
                        }
                    }
                }
            }
            // Maps the action to a state: down gives DRAG, a second finger gives ZOOM, any lift
            // gives NONE, and moves keep the current state. The matrix is applied after every
            // event, and returning true consumes the event.
            return true.also {
                updateState(when (m.actionMasked) {
                    MotionEvent.ACTION_DOWN -> DRAG; MotionEvent.ACTION_POINTER_DOWN -> ZOOM
                    MotionEvent.ACTION_POINTER_UP -> NONE; MotionEvent.ACTION_UP -> NONE
                    else -> touchState
                }); super@ZoomableTextureView.setTransform(matrix); invalidate()
            }
        }

        // Limits the drag delta so that the translation stays between -overflow and 0
        private fun translateFixBounds(trans: Float, delta: Float, overflow: Float): Float = when {
            // With overflow 400: trans -100 and delta 150 give 100, landing at 0; trans -350 and
            // delta -100 give -50, landing at -400.
            trans + delta > 0f -> -trans; trans + delta < -overflow -> -(trans + overflow); else -> delta
        }

        private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private var transX = 0f; private var transY = 0f; private var scaleDelta = 1f; private var identityScale = 1f
            override fun onScaleBegin(det: ScaleGestureDetector): Boolean {
                // Setting ZOOM here sends moves during the pinch through the panning branch of
                // onTouch.
                touchState = ZOOM;
                return true
            }

            override fun onScale(det: ScaleGestureDetector): Boolean {
                // Example with maxScale 5: at scale 4, a factor of 1.5 would give 6, so the scale
                // is capped at 5 and the factor applied becomes 1.25.
                scaleDelta = det.scaleFactor
                val prevScale = currentScale
                currentScale = prevScale * scaleDelta
                when {
                    currentScale > maxScale -> { currentScale = maxScale; scaleDelta = maxScale / prevScale }
                    currentScale < minScale -> { currentScale = minScale; scaleDelta = minScale / prevScale }
                }
                val origW = this@ZoomableTextureView.width
                val origH = this@ZoomableTextureView.height
                // Overflow equals (currentScale - 1) times the size: at scale 2 on a view 1000 px
                // wide it is 1000.
                overflowX = currentScale * origW - this@ZoomableTextureView.width
                overflowY = currentScale * origH - this@ZoomableTextureView.height
                matrix.postScale(scaleDelta, scaleDelta, det.focusX, det.focusY)
                val fixTrans: Float
                if (this@ZoomableTextureView.width < 0 && this@ZoomableTextureView.height < 0) {
                    matrix.getValues(matrixValues)
                    transX = matrixValues[2]
                    transY = matrixValues[5]
                    if (scaleDelta < identityScale) {
                        when {
                            transX < -overflowX -> {
                                transX = overflowX + transX
                                matrix.postTranslate(-transX, 0f)
                            }
                            transX > 0f -> matrix.postTranslate(-transX, 0f)
                        }
                        when {
                            transY < -overflowY -> transY += overflowY
                            transY > 0f -> {
                            }
                            else -> return true
                        }
                    } else return true
                } else if (scaleDelta < identityScale) {
                    // Shrinking can leave the content past its bounds, so the translation is read
                    // back to pull it in; a growing scale returns without correction.
                    matrix.getValues(matrixValues)
                    transX = matrixValues[2]
                    transY = matrixValues[5]
                    // With a width of 0 or less, only X is corrected, landing at -overflowX or 0.
                    if (this@ZoomableTextureView.width <= 0) {
                        fixTrans = when {
                            transX < -overflowX -> {
                                transX = overflowX + transX
                                -transX
                            }
                            transX > 0f -> -transX
                            else -> return true
                        }
                        matrix.postTranslate(fixTrans, 0f)
                        return true
                    }
                    when {
                        // Past the lower limit, transY becomes the excess: -450 with overflow 400
                        // gives -50. Above 0 it stays as is. Within range nothing is done.
                        transY < -overflowY -> transY += overflowY
                        transY > 0f -> {
                        }
                        else -> return true
                    }
                } else return true
                // Translating by minus transY moves the content back to exactly -overflowY or 0.
                fixTrans = -transY
                matrix.postTranslate(0f, fixTrans)
                return true
            }
        }
    }
    companion object {
        const val NONE = 0; const val DRAG = 1; const val ZOOM = 2
    }
}
