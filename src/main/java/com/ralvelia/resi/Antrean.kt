/*
 * Keeps a queue of receipt items as two files per item in one folder: a JPEG and JSON metadata,
 * both named by the item id. tambah writes the image first and then publishes the JSON through a
 * rename, semua rebuilds the list from the .json files only, and hapus removes both files. tambah,
 * semua and hapus are synchronized on the instance.
 */
package com.ralvelia.resi

import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Antrean resi: gambar JPEG + data JSON disimpan sebagai berkas di satu folder.
 */
class Antrean(private val dir: File) {
    init { dir.mkdirs() }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun tambah(
        uid: Int,
        kode: String,
        waktuMs: Long,
        teks: String,
        ocr: String,
        jpeg: ByteArray,
    ): ItemAntre {
        // The id is the capture time plus a random four-digit suffix, for example
        // 1700000000000-4821.
        val id = "$waktuMs-${(1000..9999).random()}"
        // The image is written before the JSON, so a .json found by semua normally has its .jpg
        // already.
        val berkas = File(dir, "$id.jpg").also { it.writeBytes(jpeg) }
        // Tulis atomik: nama .tmp tidak berakhiran .json, jadi tidak terlihat pemindai.
        val tmp = File(dir, "$id.json.tmp")
        tmp.writeText(
            JSONObject()
                .put("id", id).put("uid", uid).put("kode", kode)
                .put("waktu", waktuMs).put("teks", teks).put("ocr", ocr)
                .toString()
        )
        tmp.renameTo(File(dir, "$id.json"))
        return ItemAntre(id, uid, kode, waktuMs, teks, berkas, ocr)
    }

    @Synchronized
    fun semua(): List<ItemAntre> {
        val daftar = mutableListOf<ItemAntre>()
        for (berkas in dir.listFiles { f -> f.name.endsWith(".json") } ?: arrayOf()) {
            val item = try {
                val o = JSONObject(berkas.readText())
                val id = o.getString("id")
                val gambar = File(dir, "$id.jpg")
                // Metadata without its image is deleted and skipped.
                if (!gambar.exists()) { berkas.delete(); continue }
                ItemAntre(id, o.getInt("uid"), o.getString("kode"),
                    o.getLong("waktu"), o.optString("teks"), gambar, o.optString("ocr"))
            } catch (e: Exception) { null }
            item?.let { daftar.add(it) }
        }
        return daftar.sortedBy { it.waktuMs }
    }

    /**
     * Not synchronized itself; semua takes the lock.
     */
    fun jumlah(uid: Int): Int = semua().count { it.uid == uid }

    @Synchronized
    fun hapus(id: String) {
        File(dir, "$id.json").delete()
        File(dir, "$id.jpg").delete()
    }
}
