package com.ralvelia.resi

import java.io.File
import org.json.JSONObject

/** Antrean video rekaman: berkas .mp4 + metadata .json di satu folder. */
class AntreanVideo(private val dir: File) {
    init { dir.mkdirs() }

    /** Berkas tujuan rekaman baru. */
    @Synchronized
    fun berkasBaru(): File = File(dir, "rekam-${System.currentTimeMillis()}.mp4")

    @Synchronized
    fun tambah(uid: Int, returId: Int, kode: String, detik: Int, waktuMs: Long, file: File,
               kondisi: String = ""): String {
        // The id is the recording's file name, so the .json and .mp4 share one stem.
        val id = file.nameWithoutExtension
        // Tanpa "kondisi" unggah ditahan sampai diisi (lihat siapUnggah).
        val tmp = File(dir, "$id.json.tmp")
        // "disimpan" is the save time, not waktuMs, so the 3-minute hold starts here.
        tmp.writeText(JSONObject().put("id", id).put("uid", uid).put("retur", returId)
            .put("kode", kode).put("detik", detik).put("waktu", waktuMs)
            .put("kondisi", kondisi)
            // Waktu disimpan = mulai penahanan; sesudah 3 mnt unggah tak lagi menunggu catatan.
            .put("disimpan", System.currentTimeMillis())
            .toString())
        tmp.renameTo(File(dir, "$id.json"))
        return id
    }

    /** Isi/ubah catatan kondisi sebuah video. */
    @Synchronized
    fun aturKondisi(id: String, kondisi: String) {
        val berkas = File(dir, "$id.json")
        // With no metadata there is nothing to update, so the call does nothing.
        if (!berkas.exists()) return
        val o = JSONObject(berkas.readText()).put("kondisi", kondisi)
        val tmp = File(dir, "$id.json.tmp")
        tmp.writeText(o.toString())
        tmp.renameTo(berkas)
    }

    /** Siap diunggah: sudah ada catatan, atau sudah lebih dari 3 menit sejak disimpan. */
    fun siapUnggah(v: VideoAntre): Boolean =
        v.kondisi.isNotBlank() ||
            System.currentTimeMillis() -
            try { JSONObject(File(dir, "${v.id}.json").readText())
                .optLong("disimpan", 0) } catch (e: Exception) { 0L } > 3 * 60_000L

    @Synchronized
    fun semua(): List<VideoAntre> {
        val daftar = mutableListOf<VideoAntre>()
        for (berkas in dir.listFiles { f -> f.name.endsWith(".json") } ?: arrayOf()) {
            // An unreadable or incomplete .json is skipped but left on disk.
            val item = try {
                val o = JSONObject(berkas.readText())
                val id = o.getString("id")
                val video = File(dir, "$id.mp4")
                // Metadata whose .mp4 is gone is deleted and dropped from the list.
                if (!video.exists()) { berkas.delete(); continue }
                VideoAntre(id, o.getInt("uid"), o.getInt("retur"), o.getString("kode"),
                    o.optInt("detik"), o.getLong("waktu"), video, o.optString("kondisi"))
            } catch (e: Exception) { null }
            item?.let { daftar.add(it) }
        }
        return daftar.sortedBy { it.waktuMs }
    }

    @Synchronized
    fun hapus(id: String) {
        File(dir, "$id.json").delete()
        File(dir, "$id.mp4").delete()
    }

    /** Hapus video tanpa metadata yang berumur lebih dari 15 menit. */
    @Synchronized
    fun bersihkanYatim() {
        // Calling semua() here also drops metadata that has lost its video. The 15-minute age
        // keeps an .mp4 that is fresh and not yet registered.
        val terdaftar = semua().map { it.id }.toSet()
        dir.listFiles { f ->
            f.name.endsWith(".mp4") && f.nameWithoutExtension !in terdaftar &&
                System.currentTimeMillis() - f.lastModified() > 15 * 60_000L
        }?.forEach { it.delete() }
    }
}
