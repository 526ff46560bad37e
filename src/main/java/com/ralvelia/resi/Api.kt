/*
 * Wraps the server's JSON-over-HTTP API with OkHttp. Every request goes through panggil, which
 * runs on the IO dispatcher, adds the bearer token from Sesi when one is set, and returns the HTTP
 * status with the parsed JSON or throws ApiError. wajibOk turns any reply without ok true into
 * ApiError. The public suspend methods build form or multipart bodies and map the JSON into model
 * objects through the private mappers. login saves the token and username into Sesi and logout
 * clears the token; the other calls send whatever token Sesi holds.
 */
package com.ralvelia.resi

import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps each array element as an object; an element that is not an object makes getJSONObject throw
 * JSONException.
 */
@Throws(JSONException::class)
private fun <T> JSONArray.map(f: (JSONObject) -> T): List<T> =
    (0 until length()).map { f(getJSONObject(it)) }

/**
 * With a locale that groups digits by commas, 1234567 becomes "1,234,567" and then "Rp 1.234.567".
 */
fun rupiah(n: Int): String = "Rp " + "%,d".format(n).replace(',', '.')

class Api(val sesi: Sesi) {
    // A single client is shared by every call, and writes get the longest timeout.
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // Sent as "perangkat" with login and scan.
    private val perangkat = "${Build.MANUFACTURER} ${Build.MODEL} / app ${BuildConfig.VERSION_NAME}"

    /** The server's address: BuildConfig.API, or the JVM property resi.api where it is set. */
    private val alamat = System.getProperty("resi.api") ?: BuildConfig.API

    /** Semua panggilan API lewat sini. Mengembalikan (status, json). Lempar ApiError saat 401, respons bukan JSON, atau gagal koneksi. */
    private suspend fun panggil(aksi: String, query: String = "", body: RequestBody? = null): Pair<Int, JSONObject> =
        withContext(Dispatchers.IO) {
            // The action goes in the "a" parameter, and callers pass extra query text starting
            // with "&", inserted as given.
            val req = Request.Builder()
                .url("$alamat?a=$aksi$query")
                .apply {
                    // With no token the header is left out, so login can be sent before a session
                    // exists.
                    sesi.token?.let { header("Authorization", "Bearer $it") }
                    // Without a body OkHttp sends a GET.
                    if (body != null) post(body)
                }
                .build()
            try {
                // use closes the response once the body has been read.
                http.newCall(req).execute().use { resp ->
                    val txt = resp.body?.string()
                    // An empty or non-JSON body fails here with the HTTP code, before the 401
                    // check.
                    val json = try { JSONObject(txt ?: "") } catch (e: Exception) {
                        throw ApiError(resp.code, "Server tidak merespons dengan benar (HTTP ${resp.code})")
                    }
                    // Only 401 throws here; other statuses reach the caller, which decides what
                    // they mean.
                    if (resp.code == 401) throw ApiError(401, json.optString("pesan", "Sesi berakhir"))
                    resp.code to json
                }
            } catch (e: IOException) {
                // Any IOException, timeouts included, becomes code -1. An ApiError thrown above is
                // not an IOException, so it passes through unchanged.
                throw ApiError(-1, "Tidak ada koneksi internet.")
            }
        }

    // Throws even on HTTP 200 when "ok" is missing or false, using the server's "pesan" or
    // "Gagal".
    private fun Pair<Int, JSONObject>.wajibOk(): JSONObject {
        if (!second.optBoolean("ok")) throw ApiError(first, second.optString("pesan", "Gagal"))
        return second
    }

    suspend fun login(username: String, password: String): Pengguna {
        val body = FormBody.Builder()
            .add("username", username).add("password", password).add("perangkat", perangkat).build()
        val json = panggil("login", body = body).wajibOk()
        // The token is stored before "user" is read, so a reply without "user" throws but leaves
        // the token set.
        sesi.token = json.getString("token")
        sesi.username = username
        return pengguna(json.getJSONObject("user"))
    }

    suspend fun logout() {
        // Every error is swallowed, so the local token is cleared even when offline.
        try { panggil("logout", body = FormBody.Builder().build()) } catch (e: Exception) {}
        sesi.token = null
    }

    suspend fun saya(): InfoSaya {
        val j = panggil("saya").wajibOk()
        // "versi" must be an object, or getJSONObject throws.
        val v = j.getJSONObject("versi")
        return InfoSaya(
            user = pengguna(j.getJSONObject("user")),
            toko = j.optString("toko"),
            hariIni = j.optString("hari_ini"),
            aturan = j.getJSONArray("aturan").map {
                // Each rule needs all four keys.
                Aturan(it.getString("awalan"), it.getString("kurir"), it.getInt("min"), it.getInt("max"))
            },
            hanyaTerdaftar = j.optBoolean("hanya_terdaftar", true),
            menitBatal = j.optInt("menit_batal", 10),
            versi = Versi(v.optInt("code"), v.optString("nama"), v.optString("catatan"), v.optString("url")),
        )
    }

    // Sends the code, texts, client id and age as text parts, with the photo attached as
    // "<kode>.jpg".
    suspend fun scan(kode: String, jpeg: ByteArray, teksLabel: String, klienId: String, umur: Long, ocr: String = ""): HasilScan {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kode", kode)
            .addFormDataPart("perangkat", perangkat)
            .addFormDataPart("teks_label", teksLabel)
            .addFormDataPart("ocr_json", ocr)
            .addFormDataPart("klien_id", klienId)
            .addFormDataPart("umur", umur.toString())
            .addFormDataPart("foto", "$kode.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // The raw pair is used instead of wajibOk, so a failed reply can be classified below.
        val (code, j) = panggil("scan", body = body)
        // Checks run in order: ok wins, then jenis "dobel" at any status, then any 4xx is a
        // rejection; for example a 500 without "dobel" throws.
        return when {
            j.optBoolean("ok") -> HasilScan.Berhasil(resi(j.getJSONObject("resi")), rekap(j.getJSONObject("rekap")))
            j.optString("jenis") == "dobel" -> HasilScan.Dobel(kode, j.optString("pesan"))
            code in 400..499 -> HasilScan.Ditolak(j.optString("pesan", "Ditolak"))
            else -> throw ApiError(code, j.optString("pesan", "Kesalahan server"))
        }
    }

    suspend fun harian(tanggal: String): Pair<Rekap, List<Resi>> {
        // The date is inserted into the URL as given.
        val j = panggil("harian", "&tanggal=$tanggal").wajibOk()
        return rekap(j.getJSONObject("rekap")) to j.getJSONArray("resi").map { resi(it) }
    }

    suspend fun riwayat(dari: String, sampai: String): Pair<Rekap, List<Hari>> {
        val j = panggil("riwayat", "&dari=$dari&sampai=$sampai").wajibOk()
        return rekap(j.getJSONObject("rekap")) to j.getJSONArray("hari").map {
            Hari(it.getString("tanggal"), it.getInt("paket"), it.getInt("upah"), it.getInt("retur"), it.getInt("batal"))
        }
    }

    /** null bila kode belum ada; selain itu pesan dari server. */
    suspend fun cek(kode: String): String? {
        // The reply must still carry ok true; "ada" false or missing returns null.
        val j = panggil("cek", "&kode=$kode").wajibOk()
        return if (j.optBoolean("ada")) j.optString("pesan") else null
    }

    // The message of a successful call is returned, or an empty string when "pesan" is absent.
    suspend fun batal(resiId: Int): String =
        panggil("batal", body = FormBody.Builder().add("resi_id", resiId.toString()).build())
            .wajibOk().optString("pesan")

    suspend fun ajukanBatal(resiId: Int, alasan: String): String =
        panggil("ajukan_batal", body = FormBody.Builder().add("resi_id", resiId.toString()).add("alasan", alasan).build())
            .wajibOk().optString("pesan")

    suspend fun gantiPassword(lama: String, baru: String): String =
        panggil("ganti_password", body = FormBody.Builder().add("lama", lama).add("baru", baru).build())
            .wajibOk().optString("pesan")

    // --- Retur ---

    suspend fun returCek(kode: String): Pair<Retur?, String> {
        // The status is kept so that 404 can be treated as no return rather than as an error.
        val (code, j) = panggil("retur_cek", "&kode=$kode")
        return when {
            j.optBoolean("ok") -> retur(j.getJSONObject("retur")) to ""
            // A 404 or jenis "tidak_ada" gives a null return with the server's message or a
            // default one.
            code == 404 || j.optString("jenis") == "tidak_ada" -> null to j.optString("pesan", "Tidak ada retur untuk resi ini.")
            else -> throw ApiError(code, j.optString("pesan", "Kesalahan server"))
        }
    }

    /** Kirim SATU potongan. Kembalikan posisi lanjutan dari server (-1 bila selesai). */
    suspend fun returUnggah(
        klienId: String, returId: Int, offset: Long, total: Long, detik: Int, umur: Long,
        potongan: ByteArray?, kondisi: String = "",
    ): Long {
        // Every number is sent as a text field.
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("klien_id", klienId)
            .addFormDataPart("retur_id", returId.toString())
            .addFormDataPart("offset", offset.toString())
            .addFormDataPart("total", total.toString())
            .addFormDataPart("detik", detik.toString())
            .addFormDataPart("umur", umur.toString())
            .addFormDataPart("kondisi", kondisi)
        // When potongan is null no "data" part is added, so the request carries the fields alone.
        if (potongan != null) {
            b.addFormDataPart("data", "potong.bin", potongan.toRequestBody("application/octet-stream".toMediaType()))
        }
        val j = panggil("retur_unggah", body = b.build()).wajibOk()
        // "selesai" true gives -1; otherwise the server's "lanjut" is the next byte offset, for
        // example 1048576, or 0 when it is absent.
        return if (j.optBoolean("selesai")) -1L else j.optLong("lanjut", 0L)
    }

    suspend fun returSaya(): List<Retur> =
        panggil("retur_saya").wajibOk().getJSONArray("retur").map { retur(it) }

    // "barang" defaults to an empty list, and "diterima" is null when the key is absent or JSON
    // null.
    fun retur(o: JSONObject) = Retur(
        id = o.getInt("id"), jenis = o.optString("jenis"), toko = o.optString("toko"),
        orderId = o.optString("order_id"), resi = o.optString("resi"), alasan = o.optString("alasan"),
        status = o.optString("status"), tipe = o.optString("tipe"),
        barang = (o.optJSONArray("barang") ?: JSONArray()).let { a -> (0 until a.length()).map { a.getString(it) } },
        diterima = if (o.isNull("diterima")) null else o.optString("diterima"),
        adaVideo = o.optBoolean("ada_video"), sudah = o.optString("sudah"),
    )

    // "tarif" defaults to 0; the other four keys are required.
    private fun pengguna(o: JSONObject) =
        Pengguna(o.getInt("id"), o.getString("nama"), o.getString("username"), o.getString("role"), o.optInt("tarif"))
    // "pengajuan" becomes null when it is absent or JSON null; "tarif" defaults to 0 and
    // "bisa_batal" to false.
    private fun resi(o: JSONObject) = Resi(
        o.getInt("id"), o.getString("kode"), o.getString("kurir"), o.getString("marketplace"),
        o.getString("waktu"), o.getString("status"), o.optInt("tarif"),
        if (o.isNull("pengajuan")) null else o.optString("pengajuan"), o.optString("penerima"),
        o.optBoolean("bisa_batal"),
    )
    // Requires "paket", "upah" and both count arrays, each entry holding "nama" and "n".
    private fun rekap(o: JSONObject) = Rekap(
        o.getInt("paket"), o.getInt("upah"),
        o.getJSONArray("per_kurir").map { Hitung(it.getString("nama"), it.getInt("n")) },
        o.getJSONArray("per_marketplace").map { Hitung(it.getString("nama"), it.getInt("n")) },
    )
}
