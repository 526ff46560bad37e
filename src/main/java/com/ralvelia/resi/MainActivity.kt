/*
 * Hosts the app's only Compose screen. The activity takes the Vm and shows either the sign-in form
 * or LayarRetur, depending on whether Vm.info holds an account. Masuk keeps the typed username and
 * password in its own remembered state and hands them to Vm.masuk, which fills either info or
 * galat. Both are StateFlows collected here, so the form recomposes with the error text, or the
 * activity swaps to the return screen, without any navigation call.
 */
package com.ralvelia.resi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** Form masuk selama belum ada akun; sesudahnya layar retur. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // viewModel() scopes the Vm to this activity, so every recomposition and
                // LayarRetur share one instance and its session.
                val vm: Vm = viewModel()
                val info by vm.info.collectAsState()
                // The branch is re-evaluated on each emission, so setting info back to null from
                // anywhere brings the form back.
                if (info == null) Masuk(vm) else LayarRetur(vm)
            }
        }
    }
}

@Composable
private fun Masuk(vm: Vm) {
    val galat by vm.galat.collectAsState()
    // The username starts from the one stored in the session and the password always starts empty;
    // remember keeps edits across recompositions but not across activity recreation.
    var username by remember { mutableStateOf(vm.sesi.username) }
    var password by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Masuk", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // Only the username is trimmed; the password goes out exactly as typed.
        Button({ vm.masuk(username.trim(), password) }, Modifier.fillMaxWidth()) { Text("Masuk") }
        galat?.let { Text(it, color = Color(0xFFC62828)) }
    }
}
