package com.ralvelia.resi

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The server stand-in from stubs/, on a free port, with Api pointed at it through resi.api. */
class Server : AutoCloseable {
    val data: File = Files.createTempDirectory("resi-server").toFile()
    private val proses = ProcessBuilder("python3", "stubs/server.py", "0", data.path).redirectErrorStream(true).start()
    val alamat = "http://127.0.0.1:" + proses.inputStream.bufferedReader().readLine().removePrefix("port ") + "/api.php"

    init {
        System.setProperty("resi.api", alamat)
    }

    override fun close() {
        proses.destroy()
        proses.waitFor()
        data.deleteRecursively()
    }
}

/**
 * What a new process gives the app: ML Kit's init provider from the manifest (once a JVM, as ML Kit
 * keeps it), and no AndroidViewModelFactory kept from an earlier test's Application.
 */
fun mulaiApp() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    try {
        MlKitContext.getInstance()
    } catch (e: IllegalStateException) {
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.ralvelia.resi.mlkitinitprovider")
    }
}

private val terbuka = mutableListOf<ActivityController<MainActivity>>()

/** Launches MainActivity as the system would. */
fun bukaApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { terbuka += it }.get()

/** Ends the activities that the test opened and runs what they left queued, so no frame is lost for the next test. */
fun tutupApp() {
    terbuka.forEach { it.destroy() }
    terbuka.clear()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Runs the main looper, Compose's frames and delays included, until [syarat] holds ([ms] at most). */
fun tunggu(ms: Long = 10_000, syarat: () -> Boolean) {
    val batas = System.currentTimeMillis() + ms
    while (!syarat()) {
        check(System.currentTimeMillis() < batas) { "waited $ms ms in vain" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/** The first view of type [jenis] in this view's tree. */
fun <T> View.cari(jenis: Class<T>): T? =
    if (jenis.isInstance(this)) jenis.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).cari(jenis) } }

/** The screen's nodes, with each button's texts merged into it. */
fun Activity.simpul(): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idle()
    return window.decorView.cari(ViewRootForTest::class.java)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true) ?: emptyList()
}

private fun SemanticsNode.teks() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

/** Every text on the screen, in order. */
fun Activity.layar(): List<String> = simpul().flatMap { it.teks() }

fun Activity.klik(label: String) {
    simpul().first { label in it.teks() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types into the text field labelled [label]. */
fun Activity.ketik(label: String, isi: String) {
    simpul().first { label in it.teks() && SemanticsActions.SetText in it.config }
        .config[SemanticsActions.SetText].action!!(AnnotatedString(isi))
    shadowOf(Looper.getMainLooper()).idle()
}
