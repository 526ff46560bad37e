/*
 * Stand-in for androidx.camera.effects.OverlayEffect, which no registry here serves. The real one
 * is a GPU renderer that draws an overlay canvas onto the camera's preview and video frames. This
 * plain stand-in renders nothing: it keeps the draw listener that the app sets, and its surface
 * processor declines the camera's surfaces. Only the members that the app calls are here.
 */
package androidx.camera.effects

import android.graphics.Canvas
import android.os.Handler
import android.util.Size
import androidx.arch.core.util.Function
import androidx.camera.core.CameraEffect
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceProcessor
import androidx.camera.core.SurfaceRequest
import androidx.core.util.Consumer

class OverlayEffect(targets: Int, queueDepth: Int, handler: Handler, errorListener: Consumer<Throwable>) :
    CameraEffect(targets, { handler.post(it) }, Pengolah, errorListener) {

    private var onDraw: Function<Frame, Boolean>? = null

    fun setOnDrawListener(listener: Function<Frame, Boolean>) {
        onDraw = listener
    }

    private object Pengolah : SurfaceProcessor {
        override fun onInputSurface(request: SurfaceRequest) = request.willNotProvideSurface().let {}
        override fun onOutputSurface(output: SurfaceOutput) = output.close()
    }
}

/** One frame to draw on: the overlay's canvas, its size and its rotation. */
class Frame(val overlayCanvas: Canvas, val size: Size, val rotationDegrees: Int)
