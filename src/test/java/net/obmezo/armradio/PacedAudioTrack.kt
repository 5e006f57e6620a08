package net.obmezo.armradio

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer

/**
 * The device's audio output, the host's part (robolectric.properties installs it): it plays what
 * it is given at the pace of the clock and takes no more than its buffer holds, as a real
 * AudioTrack does. Robolectric's own plays everything at once, so the player would read far
 * ahead of the stream and stall.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @field:RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var playing = false
    private var last = 0L

    private fun advance() {
        val now = SystemClock.uptimeMillis()
        // Frames played since the last check at the sample rate, never more than were written. For
        // example, 100 ms at 44100 Hz adds 4410 frames.
        if (playing) played = minOf(written, played + (now - last) * track.sampleRate / 1000)
        last = now
    }

    /**
     * The head only moves when queried, so every query advances it.
     */
    @Implementation override fun getPlaybackHeadPosition(): Int = advance().let { played.toInt() }

    @Implementation override fun play() {
        super.play()
        advance()
        playing = true
    }

    @Implementation protected fun native_pause() {
        advance()
        playing = false
    }

    /**
     * Stop freezes the head the same way pause does.
     */
    @Implementation protected fun native_stop() = native_pause()

    @Implementation override fun flush() {
        super.flush()
        // Flushing drops the unplayed data, so both counters restart at zero.
        written = 0
        played = 0
    }

    @Implementation override fun native_write_native_bytes(
        audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean,
    ): Int {
        advance()
        val frame = track.format.frameSizeInBytes
        // Free space is the buffer's frames minus the frames written but not yet played, converted
        // to bytes.
        val room = (track.bufferSizeInFrames - (written - played)) * frame
        val size = minOf(sizeInBytes.toLong(), room).toInt()
        // A full buffer accepts nothing, so the writer has to wait for playback to catch up.
        if (size <= 0) return 0
        return super.native_write_native_bytes(audioData, positionInBytes, size, format, isBlocking)
            .also { if (it > 0) written += it / frame }
    }
}
