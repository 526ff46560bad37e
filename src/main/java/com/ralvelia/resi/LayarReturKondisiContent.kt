/*
 * Draws the condition dialog for one return: a title, the shop and receipt number, up to three
 * items, the buyer's reason if given, and then one full-width button for each KONDISI entry.
 * Tapping a button sends its key to rv.pilihKondisi, and the dialog keeps no state of its own.
 */
package com.ralvelia.resi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LayarReturKondisiContent(val retur: Retur, val rv: ReturVm) {
    /** Pilih kondisi barang — tombol besar. */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(text = "Kondisi barang retur?", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(text = "${retur.toko} · ${retur.resi}", color = Color.Gray, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            // Only the first three items are listed, and each is cut to a single line.
            for (item in retur.barang.take(3)) {
                Text(text = "• $item", fontSize = 13.sp, maxLines = 1)
            }
            // The reason line is skipped when alasan is empty or only whitespace.
            if (retur.alasan.isNotBlank()) {
                Text(text = "Alasan pembeli: ${retur.alasan}", color = Color(0xFFB26A00), fontSize = 13.sp)
            }
            for ((key, label) in KONDISI) {
                // The colour is picked by key: baik is green, rusak is amber, and every other key,
                // here beda and kosong, is red.
                Button(
                    onClick = { rv.pilihKondisi(key) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(if (key == "baik") 0xFF1F8A4C else if (key == "rusak") 0xFFC77700 else 0xFFC62828)
                    ),
                ) {
                    Text(text = label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
