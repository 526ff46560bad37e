/*
 * Exercises the on-disk queues in a temporary folder: Antrean for scans and AntreanVideo for
 * return videos. The tests check ordering by time per user, that data written by one queue
 * instance is read back by a new one on the same folder, and the rules that decide when a video
 * may be uploaded and which stray recordings are deleted.
 */
package com.ralvelia.resi

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AntreanTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun antreanKeepsScansInTimeOrderPerUser() {
        val q = Antrean(tmp.root)
        val b = q.tambah(1, "JP1234567890", 2000, "teks", "{}", byteArrayOf(9))
        val a = q.tambah(1, "SPX0123456789", 1000, "", "", byteArrayOf(8))
        q.tambah(2, "TKP99887766", 1500, "", "", byteArrayOf(7))
        // A fresh Antrean on the same folder reads what q wrote, and a, added second but with the
        // earlier time 1000, comes before b at 2000.
        assertEquals(listOf(a, b), Antrean(tmp.root).semua().filter { it.uid == 1 })
        assertEquals(2, q.jumlah(1))
        q.hapus(a.id)
        assertEquals(listOf(b), q.semua().filter { it.uid == 1 })
        // A scan whose photo is gone is dropped and its data deleted.
        b.berkas.delete()
        assertEquals(listOf(2), q.semua().map { it.uid })
        // Dropping the scan without its photo also removes its <id>.json file, so only user 2's
        // scan is left.
        assertFalse(File(tmp.root, "${b.id}.json").exists())
    }

    @Test fun antreanVideoHoldsAVideoUntilItsConditionIsSet() {
        val q = AntreanVideo(tmp.root)
        val f = q.berkasBaru().apply { writeBytes(ByteArray(100)) }
        val id = q.tambah(3, 11, "SPX0123456789", 12, 5000, f)
        val v = q.semua().single()
        assertEquals(VideoAntre(id, 3, 11, "SPX0123456789", 12, 5000, f, ""), v)
        // A new video has an empty condition and is not ready; setting one makes it ready, and
        // hapus removes the video file as well.
        assertFalse(q.siapUnggah(v))
        q.aturKondisi(id, "rusak")
        assertTrue(q.siapUnggah(q.semua().single()))
        q.hapus(id)
        assertTrue(q.semua().isEmpty())
        assertFalse(f.exists())
    }

    @Test fun antreanVideoReleasesAVideoAfterThreeMinutesWithoutCondition() {
        val q = AntreanVideo(tmp.root)
        val f = q.berkasBaru().apply { writeBytes(ByteArray(10)) }
        val id = q.tambah(3, 11, "K", 1, 0, f)
        val meta = File(tmp.root, "$id.json")
        // Rewrites the stored disimpan time in the json to just over three minutes ago, so
        // readiness comes from age rather than from a condition.
        meta.writeText(meta.readText().replace(Regex("\"disimpan\":\\d+"), "\"disimpan\":${System.currentTimeMillis() - 3 * 60_000L - 1000}"))
        assertTrue(q.siapUnggah(q.semua().single()))
    }

    @Test fun bersihkanYatimDeletesOnlyOldVideosWithoutData() {
        val q = AntreanVideo(tmp.root)
        // Three recordings: one 16 minutes old with no data, one fresh, and one just as old but
        // registered through tambah; only the first may be deleted.
        val tua = File(tmp.root, "rekam-1.mp4").apply { writeBytes(ByteArray(1)); setLastModified(System.currentTimeMillis() - 16 * 60_000L) }
        val baru = File(tmp.root, "rekam-2.mp4").apply { writeBytes(ByteArray(1)) }
        val terdaftar = File(tmp.root, "rekam-3.mp4").apply { writeBytes(ByteArray(1)); setLastModified(tua.lastModified()) }
        q.tambah(1, 11, "K", 1, 0, terdaftar)
        q.bersihkanYatim()
        assertFalse(tua.exists())
        assertTrue(baru.exists())
        assertTrue(terdaftar.exists())
    }
}
