package cz.pelvimex.ai.messenger

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** This test device's microphone: the recorder leaves a short file where it was told to write. */
@Implements(MediaRecorder::class)
class NahravajiciMikrofon : ShadowMediaRecorder() {
    @Implementation
    override fun setOutputFile(path: String?) {
        super.setOutputFile(path)
        path?.let { File(it).writeBytes(ByteArray(2048) { i -> i.toByte() }) }
    }
}
