package com.ralvelia.resi

import androidx.camera.core.Camera
import androidx.camera.core.UseCase

/** Permintaan fokus: kamera, use case analisis, dan titik (x, y). */
private class Fokus(
    val kamera: Camera,
    val analisis: UseCase,
    val x: Float,
    val y: Float,
)
