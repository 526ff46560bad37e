/*
 * Checks that Sesi keeps its token and username across separate instances on one Application, and
 * that rupiah groups thousands with dots whatever the default locale.
 */
package com.ralvelia.resi

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SesiTest {
    @Test fun sesiKeepsTokenAndUsernameAcrossInstances() {
        val app = RuntimeEnvironment.getApplication()
        assertNull(Sesi(app).token)
        // With nothing stored, token is null but username is the empty string.
        assertEquals("", Sesi(app).username)
        Sesi(app).apply { token = "t1"; username = "sari" }
        assertEquals("t1", Sesi(app).token)
        assertEquals("sari", Sesi(app).username)
        Sesi(app).token = null
        assertNull(Sesi(app).token)
    }

    @Test fun rupiahGroupsThousandsWithDots() {
        val semula = Locale.getDefault()
        try {
            // Locale.US would group with commas, so the dots must come from rupiah itself; the
            // previous default is restored for the other tests.
            Locale.setDefault(Locale.US)
            assertEquals("Rp 1.500.000", rupiah(1500000))
            assertEquals("Rp 500", rupiah(500))
        } finally {
            Locale.setDefault(semula)
        }
    }
}
