/*
 * Records return-parcel unboxing videos: the user grants camera access, scans the parcel's label
 * barcode, and the scanned code drives recording through ReturVm. LayarRetur only reads ReturVm's
 * flows (phase, active return, message, upload queue, history, pending condition question), draws
 * them over the camera, and sends button presses back to it. KameraRetur binds CameraX preview,
 * frame analysis and video capture. It passes each normalised barcode to rv.kodeTerbaca together
 * with two callbacks, one to start recording and one to stop, and hands the started Recording to
 * rv.mulaiMerekam. A watermark overlay reads rv.aktif and rv.fase on every frame, so it only
 * appears while recording.
 */
package com.ralvelia.resi

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/** Data satu aju retur. */
data class Retur(
    val id: Int,
    val jenis: String,
    val toko: String,
    val orderId: String,
    val resi: String,
    val alasan: String,
    val status: String,
    val tipe: String,
    val barang: List<String>,
    val diterima: String?,
    val adaVideo: Boolean,
    val sudah: String = "",
)

/**
 * Used only inside the overlay draw listener, which runs on the main-looper Handler given to
 * OverlayEffect, so all formatting happens on that one thread.
 */
private val fmtJam = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)

/**
 * The first value of each pair is the key passed to rv.pilihKondisi, and the second is the button
 * label. The list order is the order of the buttons in the condition dialog.
 */
val KONDISI = listOf(
    "baik" to "✅ Sesuai / bagus",
    "rusak" to "⚠️ Rusak / kotor / bekas pakai",
    "beda" to "❌ Barang beda / tertukar",
    "kosong" to "❌ Kosong / kurang",
)

/**
 * Shows a permission prompt until camera access is granted. After that it layers the live camera,
 * a phase-dependent top bar, a centred hint, the condition dialog and a bottom panel of messages,
 * controls and upload status. Later children of the Box draw on top of earlier ones.
 */
@Composable
fun LayarRetur(vm: Vm) {
    val ctx = LocalContext.current
    // Obtains the ReturVm scoped to the current ViewModelStoreOwner, so it survives recomposition
    // and configuration changes.
    val rv: ReturVm = viewModel()
    val info by vm.info.collectAsState()
    // Reruns whenever info changes. When a user is present, its id and name go to rv.atur before
    // the history is reloaded. With no user, atur is skipped but muatRiwayat still runs.
    LaunchedEffect(info) {
        info?.user?.let { rv.atur(it.id, it.nama) }
        rv.muatRiwayat()
    }

    // Seeded from the current permission state so an already-granted camera skips the prompt. It
    // is kept across recompositions by remember.
    var izin by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val minta = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Only the camera result matters here; a denied microphone still lets the screen proceed.
        // The `|| izin` means the callback can turn access on but never back off.
        izin = it[Manifest.permission.CAMERA] == true || izin
    }
    // Asks for both permissions once, when the screen first enters composition. The button below
    // repeats the same request after a denial.
    LaunchedEffect(Unit) { minta.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }
    // Without camera permission the function returns early, so KameraRetur and every flow
    // collection below are never composed.
    if (!izin) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Izin kamera & mikrofon dibutuhkan untuk merekam video retur.", textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { minta.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }) {
                Text("Beri izin")
            }
        }
        return
    }

    val fase by rv.fase.collectAsState()
    val aktif by rv.aktif.collectAsState()
    val pesan by rv.pesan.collectAsState()
    val mulai by rv.mulaiRekam.collectAsState()
    val siapBerhenti by rv.siapBerhenti.collectAsState()
    val antre by rv.antre.collectAsState()
    val progres by rv.progres.collectAsState()
    val statusKirim by rv.statusKirim.collectAsState()
    val riwayat by rv.riwayat.collectAsState()
    val tanyaKondisi by rv.tanyaKondisi.collectAsState()
    // Elapsed recording seconds shown in the top bar. It is updated only by the loop below.
    var detikJalan by remember { mutableIntStateOf(0) }

    // hitung durasi rekaman selama fase MEREKAM
    LaunchedEffect(fase, mulai) {
        // The loop tests the fase captured when the effect launched, so it never ends by itself.
        // It stops because a change of fase or mulai cancels this effect and starts a new one.
        // Example: when mulai is 75,400 ms in the past, detikJalan becomes 75. Polling every 500
        // ms keeps the display at most half a second behind.
        while (fase == ReturVm.Fase.MEREKAM) {
            detikJalan = ((System.currentTimeMillis() - mulai) / 1000).toInt()
            delay(500)
        }
    }
    // pesan hilang sendiri setelah beberapa detik
    LaunchedEffect(pesan) {
        val p = pesan ?: return@LaunchedEffect
        // Success messages stay 3.5 s; rejections and other kinds stay 6 s.
        delay(if (p.jenis == Kabar.Jenis.BERHASIL) 3500L else 6000L)
        // Compares against the live value, so a message replaced or dismissed during the delay is
        // not cleared by this older timer.
        if (rv.pesan.value == p) rv.pesan.value = null
    }

    // The black background shows until the camera preview starts.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        KameraRetur(rv)

        Column(
            Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // MEREKAM and MENYIMPAN share the recording header; every other phase shows the scan
            // instructions.
            when (fase) {
                ReturVm.Fase.MEREKAM, ReturVm.Fase.MENYIMPAN -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(14.dp).background(Color.Red, CircleShape))
                        Spacer(Modifier.width(8.dp))
                        // Formats elapsed time as minutes:seconds with two-digit seconds. Example:
                        // detikJalan 75 gives "1:15", and 605 gives "10:05".
                        Text(
                            if (fase == ReturVm.Fase.MENYIMPAN) "Menyimpan…"
                            else "MEREKAM ${detikJalan / 60}:${"%02d".format(detikJalan % 60)}",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    aktif?.let { r ->
                        Text("${r.toko} · ${r.tipe}", color = Color.White, fontSize = 14.sp)
                        Text(
                            "Resi ${r.resi} · #${r.orderId}",
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                        if (r.alasan.isNotBlank()) {
                            Text("Alasan: ${r.alasan}", color = Color(0xFFFFD54F), fontSize = 13.sp, maxLines = 2)
                        }
                        // At most three item lines are shown, to keep the header short.
                        r.barang.take(3).forEach {
                            Text("• $it", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp, maxLines = 1)
                        }
                        if (r.sudah.isNotBlank()) {
                            Text("⚠ ${r.sudah}", color = Color(0xFFFFB74D), fontSize = 12.sp)
                        }
                    }
                }
                else -> {
                    // Falls back to an empty name while info or its user is still null.
                    Text(
                        "Retur · ${info?.user?.nama ?: ""}",
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 13.sp,
                    )
                    Text(
                        if (fase == ReturVm.Fase.MENCARI) "Mencari data retur…" else "Scan resi paket retur",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Ketemu → langsung merekam. Scan resi yang sama lagi → berhenti & terunggah.",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // siapBerhenti switches this hint between two messages: keep the label away from the
        // camera, or scan it again to stop. It also turns the background green in the second case.
        if (fase == ReturVm.Fase.MEREKAM) {
            Surface(
                Modifier.align(Alignment.Center).padding(24.dp),
                shape = RoundedCornerShape(14.dp),
                color = Color(if (siapBerhenti) 0xCC1F8A4C else 0x99000000),
            ) {
                Text(
                    if (siapBerhenti) "Bongkar paket di depan kamera.\nSelesai? Scan resi ini lagi untuk berhenti."
                    else "Jauhkan label resi dari kamera, lalu mulai bongkar paket.",
                    Modifier.padding(14.dp),
                    color = Color.White,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // pasangan (id video, retur) yang menunggu pilihan kondisi barang
        tanyaKondisi?.let { (_, r) ->
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)).clickable(enabled = false) {},
                contentAlignment = Alignment.Center,
            ) {
                // The dialog is shown whenever rv.tanyaKondisi is non-null. Only the retur half of
                // the pair is used here.
                Surface(
                    Modifier.padding(16.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = Color.White,
                ) {
                    LayarReturKondisiContent(r, rv)()
                }
            }
        }

        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Colour by kind: BERHASIL is green, DITOLAK is red, and every other kind is brown.
            pesan?.let { p ->
                val warna = when (p.jenis) {
                    Kabar.Jenis.BERHASIL -> 0xF01F8A4C
                    Kabar.Jenis.DITOLAK -> 0xF0C62828
                    else -> 0xF06D4C41
                }
                // Tapping the card dismisses it at once, before its timer runs out.
                Surface(
                    Modifier.fillMaxWidth().clickable { rv.pesan.value = null },
                    shape = RoundedCornerShape(14.dp),
                    color = Color(warna),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(p.judul, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        if (p.isi.isNotBlank()) {
                            Text(p.isi, color = Color.White, fontSize = 14.sp)
                        }
                        if (p.kode.isNotBlank()) {
                            Text(
                                p.kode,
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 13.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }
            }

            // Batal calls rv.batalkan and the wider button calls rv.hentikan. Which one saves the
            // video is decided inside ReturVm.
            if (fase == ReturVm.Fase.MEREKAM) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { rv.batalkan() },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    ) { Text("Batal") }
                    Button(
                        onClick = { rv.hentikan() },
                        modifier = Modifier.weight(2f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                    ) { Text("Berhenti & simpan") }
                }
            }

            // The status panel appears only in SIAP and only when there is a queued upload or some
            // history to show.
            if (fase == ReturVm.Fase.SIAP && (antre.isNotEmpty() || riwayat.isNotEmpty())) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xE6FFFFFF)) {
                    Column(Modifier.padding(12.dp)) {
                        if (antre.isNotEmpty()) {
                            // Tapping the queue count calls rv.kirimSekarang.
                            Text(
                                "⏳ ${antre.size} video sedang diunggah",
                                Modifier.clickable { rv.kirimSekarang() },
                                color = Color(0xFFB26A00),
                                fontWeight = FontWeight.Bold,
                            )
                            // Shows up to three queued items. The percentage comes from progres by
                            // item id and reads 0 until a value is reported.
                            antre.take(3).forEach { a ->
                                Text(
                                    "${a.kode} · ${progres[a.id] ?: 0}%",
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                            statusKirim?.let { Text(it, color = Color(0xFFB26A00), fontSize = 12.sp) }
                        }
                        if (riwayat.isNotEmpty()) {
                            Text(
                                "✓ Terunggah 7 hari: ${riwayat.size} video",
                                color = Color(0xFF1F8A4C),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // For the two newest entries, drops the first five characters of
                            // diterima and keeps the next eleven; it is empty when diterima is
                            // null.
                            riwayat.take(2).forEach { r ->
                                Text(
                                    "${r.diterima?.drop(5)?.take(11) ?: ""} · ${r.resi} · ${r.toko}",
                                    color = Color.DarkGray,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Owns the CameraX session and the barcode scanner for the screen. Scan results and recording
 * events are routed into ReturVm. The use cases are bound asynchronously once the camera provider
 * is ready, and everything is released when the composable leaves composition.
 */
@Composable
fun KameraRetur(rv: ReturVm) {
    val ctx = LocalContext.current
    val pemilik = LocalLifecycleOwner.current
    // Written in the provider listener and read later in onDispose and mulaiRekam. Both stay null
    // until binding setup reaches them.
    val kameraRef = remember { AtomicReference<ProcessCameraProvider?>(null) }
    val videoRef = remember { AtomicReference<VideoCapture<Recorder>?>(null) }
    // Limited to common linear formats plus QR. The client is created once and closed in
    // onDispose.
    val pemindai = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_CODE_93,
                Barcode.FORMAT_ITF,
                Barcode.FORMAT_CODABAR,
                Barcode.FORMAT_QR_CODE,
            ).build(),
        )
    }
    // On leaving composition this stops any recording through rv.hentikan, unbinds all camera use
    // cases, then closes the scanner.
    DisposableEffect(Unit) { KameraReturOnDispose(rv, kameraRef, pemindai) }
    // Paints are allocated once and reused on every overlay frame; only the text size changes per
    // frame.
    val teks = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            typeface = Typeface.MONOSPACE
        }
    }
    val latar = remember { Paint().apply { color = 0x99000000.toInt() } }
    val titik = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE53935.toInt() } }

    // The factory runs once, so camera binding happens a single time per composition of this view.
    AndroidView(
        factory = { c -> KameraReturFactory(kameraRef, rv, videoRef, pemilik, pemindai, ctx, latar, teks, titik)(c) },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * The camera view's factory: builds the PreviewView and binds preview, frame analysis and video
 * capture with the watermark overlay once the camera provider is ready.
 */
@OptIn(ExperimentalGetImage::class)
fun buatTampilanKamera(
    kameraRef: AtomicReference<ProcessCameraProvider?>, rv: ReturVm, videoRef: AtomicReference<VideoCapture<Recorder>?>,
    pemilik: LifecycleOwner, pemindai: BarcodeScanner, ctx: Context, latar: Paint, teks: Paint, titik: Paint, c: Context,
): PreviewView {
    // Starts recording into the file from rv.berkasRekam. It reports a missing VideoCapture
    // through rv.rekamanSelesai instead of starting.
    @SuppressLint("MissingPermission")
    fun mulaiRekam(r: Retur) {
        val vc = videoRef.get()
        if (vc == null) {
            rv.rekamanSelesai("Kamera video belum siap")
            return
        }
        val berkas = rv.berkasRekam()
        // Audio is added only when microphone permission is granted. Without it the video is
        // recorded silently.
        val adaSuara = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        val siap = vc.output.prepareRecording(ctx, FileOutputOptions.Builder(berkas).build())
        if (adaSuara) siap.withAudioEnabled()
        // Events arrive on the main executor. Only the Finalize event is acted on.
        val rek = siap.start(ContextCompat.getMainExecutor(ctx)) { e ->
            if (e is VideoRecordEvent.Finalize) {
                // If rv is already back in SIAP, the finalisation is not reported.
                if (rv.fase.value == ReturVm.Fase.SIAP) return@start
                // An error is reported only when the event has a real error code and no file
                // exists. If the file was written despite an error, rekamanSelesai receives null,
                // the same as a clean finish.
                rv.rekamanSelesai(
                    if (e.hasError() && e.error != VideoRecordEvent.Finalize.ERROR_NONE && !berkas.exists()) {
                        "Galat rekam (${e.error})"
                    } else {
                        null
                    },
                )
            }
        }
        // The running Recording is handed to rv, which is then responsible for stopping it.
        rv.mulaiMerekam(rek)
    }

    val view = PreviewView(c)
    view.keepScreenOn = true
    view.scaleType = PreviewView.ScaleType.FILL_CENTER
    val future = ProcessCameraProvider.getInstance(c)
    future.addListener({
        // The listener runs on the main executor after the future has completed, so get()
        // returns without waiting.
        val provider = future.get()
        kameraRef.set(provider)
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
        // Analysis asks for 1280×720, choosing the closest higher size and then the
        // closest lower one. KEEP_ONLY_LATEST drops frames while scanning is busy instead
        // of queuing them.
        val analisis = ImageAnalysis.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(1280, 720),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                        ),
                    ).build(),
            )
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Timestamp of the last frame sent to the scanner, used for throttling. It is
        // captured by the analyzer closure.
        var terakhir = 0L
        analisis.setAnalyzer(rv.pelaksana) { img ->
            val sekarang = System.currentTimeMillis()
            // rv.detak is called on every frame, including frames skipped by the throttle.
            rv.detak()
            val media = img.image
            // batasi pemindaian tiap 150 ms, dan jangan saat sedang mencari/menyimpan
            if (media != null && sekarang - terakhir >= 150L &&
                rv.fase.value != ReturVm.Fase.MENCARI && rv.fase.value != ReturVm.Fase.MENYIMPAN
            ) {
                // Example: a frame scanned at t=1000 ms means a frame at 1100 ms is
                // skipped (only 100 ms apart) and one at 1160 ms is scanned.
                terakhir = sekarang
                // The frame is closed only when ML Kit completes, because the scanner
                // still reads the media image. The return skips the immediate close below,
                // which would otherwise close it twice.
                pemindai.process(InputImage.fromMediaImage(media, img.imageInfo.rotationDegrees))
                    .addOnSuccessListener { hasil ->
                        val kode = hasil.mapNotNull { b ->
                            b.rawValue?.uppercase()
                                ?.filter { it in 'A'..'Z' || it in '0'..'9' }
                                ?.takeIf { it.length in 8..40 }
                        }.firstOrNull()
                        if (kode != null) {
                            // rv decides whether this code starts recording, through
                            // mulaiRekam with the found Retur, or stops it through
                            // hentikan.
                            rv.kodeTerbaca(kode, { r -> mulaiRekam(r) }, { rv.hentikan() })
                        }
                    }
                    .addOnCompleteListener { img.close() }
                return@setAnalyzer
            }
            // Frames that are not scanned are closed immediately so the analyzer keeps
            // receiving new ones.
            img.close()
        }
        // Records HD video, falling back to a lower quality but not below SD, with a
        // target bitrate of 2.5 Mbit/s.
        val perekam = Recorder.Builder()
            .setQualitySelector(
                QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)),
            )
            .setTargetVideoEncodingBitRate(2_500_000)
            .build()
        val rekam = VideoCapture.withOutput(perekam)
        // Publishing the VideoCapture here is what lets mulaiRekam start recording. Before
        // this point it reports the camera as not ready.
        videoRef.set(rekam)
        val pilih = CameraSelector.DEFAULT_BACK_CAMERA

        // watermark ditempel ke pratinjau dan video
        val efek = try {
            // One overlay serves both the preview and the recorded video. Draw callbacks
            // run on the main-looper Handler.
            OverlayEffect(
                CameraEffect.PREVIEW or CameraEffect.VIDEO_CAPTURE,
                0,
                Handler(Looper.getMainLooper()),
            ) {}.also { ef ->
                ef.setOnDrawListener { frame ->
                    val kanvas = frame.overlayCanvas
                    // The canvas is cleared on every frame so a watermark never lingers
                    // once recording stops. It is redrawn only while fase is MEREKAM and a
                    // retur is active.
                    kanvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    val r = rv.aktif.value
                    if (r != null && rv.fase.value == ReturVm.Fase.MEREKAM) {
                        val w = frame.size.width.toFloat()
                        val h = frame.size.height.toFloat()
                        val rot = frame.rotationDegrees
                        kanvas.save()
                        // Rotates the canvas so the text reads upright in the frame's
                        // rotation. At 0° no transform is needed.
                        when (rot) {
                            90 -> { kanvas.translate(0f, h); kanvas.rotate(-90f) }
                            180 -> { kanvas.translate(w, h); kanvas.rotate(180f) }
                            270 -> { kanvas.translate(w, 0f); kanvas.rotate(90f) }
                        }
                        // Width and height swap at 90° and 270°. Example: a 1280×720 frame
                        // at 90° gives lebar 720 and tinggi 1280, so uk = 720/26 ≈ 27.7.
                        val lebar = if (rot == 90 || rot == 270) h else w
                        val tinggi = if (rot == 90 || rot == 270) w else h
                        val uk = lebar / 26f
                        teks.textSize = uk
                        val baris = listOf(
                            "RETUR · ${r.toko}",
                            "Resi ${r.resi}",
                            "Pesanan #${r.orderId}",
                            "${fmtJam.format(Date())} · ${rv.namaKaryawan}",
                        )
                        // The four lines sit at the bottom, each 1.35×uk tall, with one
                        // extra uk of margin. Example: at 0° with a 1280×720 frame, uk ≈
                        // 49.2 and atas ≈ 720 − 265.8 − 49.2 ≈ 405.
                        val atas = tinggi - baris.size * uk * 1.35f - uk
                        // The translucent band runs full width from just above the first
                        // line to the bottom edge.
                        kanvas.drawRect(RectF(0f, atas - 0.4f * uk, lebar, tinggi), latar)
                        // The baseline of line i is atas + (i+1)×1.35×uk − 0.3×uk, with
                        // text indented 0.8×uk from the left.
                        baris.forEachIndexed { i, s ->
                            kanvas.drawText(s, 0.8f * uk, (i + 1) * uk * 1.35f + atas - 0.3f * uk, teks)
                        }
                        // A red dot marks recording near the right edge, level with the
                        // first line.
                        kanvas.drawCircle(lebar - 1.4f * uk, atas + 0.9f * uk, uk * 0.45f, titik)
                        kanvas.restore()
                    }
                    // Returns true on every frame, whether or not a watermark was drawn.
                    true
                }
            }
        } catch (e: Throwable) {
            // If the effect cannot be created, efek is null and only the group without a
            // watermark is tried.
            null
        }

        // coba dengan watermark dulu, kalau gagal tanpa watermark
        for (grup in listOfNotNull(
            efek?.let {
                UseCaseGroup.Builder().addUseCase(preview).addUseCase(analisis).addUseCase(rekam)
                    .addEffect(it).build()
            },
            UseCaseGroup.Builder().addUseCase(preview).addUseCase(analisis).addUseCase(rekam).build(),
        )) {
            // Each attempt first unbinds everything, so a failed earlier attempt leaves
            // nothing bound. The first successful bind ends the loop, and exceptions
            // simply move on to the next group.
            try {
                provider.unbindAll()
                provider.bindToLifecycle(pemilik, pilih, grup)
                break
            } catch (e: Exception) {
            }
        }
    }, ContextCompat.getMainExecutor(c))
    return view
}
