/*
 * Plays short feedback tones through one full-volume ToneGenerator; lepas releases it and nothing
 * here recreates it, so it belongs at the end of the owner's life.
 */
package com.ralvelia.resi

import android.app.Application
import android.media.AudioManager
import android.media.ToneGenerator

/** Bunyi pendek: tanda berhasil dan tanda galat. */
class Suara(app: Application) {
    private val nada = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)

    fun berhasil() { nada.startTone(ToneGenerator.TONE_PROP_ACK, 150) }

    fun galat() { nada.startTone(ToneGenerator.TONE_PROP_NACK, 300) }

    fun lepas() = nada.release()
}
