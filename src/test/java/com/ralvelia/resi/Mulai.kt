package com.ralvelia.resi

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (the normal test run leaves it out): the app's host.
 * Starts the server stand-in, launches MainActivity under Robolectric, signs in through the form
 * with -Dpengguna and -Dsandi when given, grants the camera and microphone with -Dizin=ya as a
 * user would in the system's dialog, then prints the screen's texts and writes target/layar.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Mulai {
    @Test fun mulai() = Server().use {
        mulaiApp()
        if (System.getProperty("izin") == "ya") {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }
        val a = bukaApp()
        val vm = ViewModelProvider(a)[Vm::class.java]
        System.getProperty("pengguna")?.let {
            a.ketik("Username", it)
            a.ketik("Password", System.getProperty("sandi", ""))
            a.klik("Masuk")
            tunggu { vm.info.value != null || vm.galat.value != null }
        }
        tunggu { a.layar().isNotEmpty() }
        println("--- layar ---\n" + a.layar().joinToString("\n") + "\n---")
        val v = a.window.decorView
        val gambar = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(gambar))
        File("target/layar.png").outputStream().use { gambar.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/layar.png")
    }
}
