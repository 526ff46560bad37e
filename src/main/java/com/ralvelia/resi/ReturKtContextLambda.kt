package com.ralvelia.resi

import android.content.Context
import android.graphics.Paint
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.atomic.AtomicReference

/** Meneruskan Context ke pembuat tampilan kamera retur beserta nilai yang ditangkap. */
class ReturKtContextLambda(val penyedia: AtomicReference<ProcessCameraProvider?>, val rv: ReturVm, val kamera: AtomicReference<Any?>, val lifecycleOwner: LifecycleOwner, val pembaca: BarcodeScanner, val context: Context, val paintLatar: Paint, val paintTeks: Paint, val paintGaris: Paint) : Function1<Context, Any> {
    /**
     * The captured context and the ctx argument are both passed on, with ctx last. The result is
     * typed Any, so callers get the built view untyped.
     */
    override fun invoke(ctx: Context): Any =
        buatTampilanKamera(penyedia, rv, kamera, lifecycleOwner, pembaca, context, paintLatar, paintTeks, paintGaris, ctx)
}
