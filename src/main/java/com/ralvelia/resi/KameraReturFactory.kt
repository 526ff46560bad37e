package com.ralvelia.resi

import android.content.Context
import android.graphics.Paint
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.atomic.AtomicReference

/** Meneruskan Context ke pembuat tampilan kamera retur beserta nilai yang ditangkap. */
class KameraReturFactory(val penyedia: AtomicReference<ProcessCameraProvider?>, val rv: ReturVm, val video: AtomicReference<VideoCapture<Recorder>?>, val lifecycleOwner: LifecycleOwner, val pembaca: BarcodeScanner, val context: Context, val paintLatar: Paint, val paintTeks: Paint, val paintGaris: Paint) : (Context) -> PreviewView {
    /**
     * The captured context and the ctx argument are both passed on, with ctx last.
     */
    override fun invoke(ctx: Context): PreviewView =
        buatTampilanKamera(penyedia, rv, video, lifecycleOwner, pembaca, context, paintLatar, paintTeks, paintGaris, ctx)
}
