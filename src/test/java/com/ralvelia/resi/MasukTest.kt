/*
 * Drives the sign-in form through Compose semantics under Robolectric against the test server: a
 * successful login, a rejected password, and a token already saved in Sesi. No camera permission
 * is granted here, so "Beri izin" on screen shows that the return screen has replaced the form.
 */
package com.ralvelia.resi

import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MasukTest {
    private lateinit var server: Server

    @Before fun mulai() { server = Server(); mulaiApp() }
    @After fun selesai() {
        tutupApp()
        server.close()
    }

    @Test fun signInOpensTheReturnScreen() {
        val a = bukaApp()
        a.ketik("Username", "sari")
        a.ketik("Password", "rahasia")
        a.klik("Masuk")
        val vm = ViewModelProvider(a)[Vm::class.java]
        // The login runs in viewModelScope, so the looper is pumped until info arrives.
        tunggu { vm.info.value != null }
        assertEquals("Sari Packer", vm.info.value!!.user.nama)
        assertEquals("sari", vm.sesi.username)
        tunggu { "Beri izin" in a.layar() }
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        val a = bukaApp()
        a.ketik("Username", "sari")
        a.ketik("Password", "salah")
        a.klik("Masuk")
        tunggu { "Username atau password salah." in a.layar() }
        assertTrue("Masuk" in a.layar())
    }

    @Test fun savedTokenOpensTheReturnScreenDirectly() {
        // Logging in through a separate Api before launch leaves a token in Sesi, which the new Vm
        // finds in its init and loads without the form.
        runBlocking { Api(Sesi(RuntimeEnvironment.getApplication())).login("budi", "sandi") }
        val a = bukaApp()
        tunggu { "Beri izin" in a.layar() }
    }
}
