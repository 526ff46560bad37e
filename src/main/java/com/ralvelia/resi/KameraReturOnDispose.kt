package com.ralvelia.resi

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.atomic.AtomicReference

/** Saat kamera retur dilepas: hentikan rekaman yang berjalan, lepas kamera, tutup pembaca barcode. */
class KameraReturOnDispose(val rv: ReturVm, val penyedia: AtomicReference<ProcessCameraProvider?>, val pembaca: BarcodeScanner) : DisposableEffectResult {
    override fun dispose() {
        // Recording is stopped only while in MEREKAM, and before unbindAll, so hentikan runs while
        // the camera is still bound.
        if (rv.fase.value == ReturVm.Fase.MEREKAM) {
            rv.hentikan()
        }
        // Nothing is unbound if no provider was ever set.
        penyedia.get()?.unbindAll()
        pembaca.close()
    }
}
