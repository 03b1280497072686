// The recorder's refusals: a playlist, a station that answers with an error, one that can't be reached.
package org.telnovio.radiogo

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telnovio.radiogo.example.Host

@RunWith(RobolectricTestRunner::class)
class RecorderRulesTest {
    private fun record(url: String): String? {
        val said = LinkedBlockingQueue<String>()
        Recorder(RuntimeEnvironment.getApplication(), Station("Test FM", url)) { said.add(it) }.start()
        return said.poll(20, TimeUnit.SECONDS)
    }

    @Test fun refusals() {
        val stubs = Host.stubs
        assertEquals("This station can't be recorded.", record(stubs.streamUrl("list.m3u")))
        assertEquals("This station can't be recorded.", record(stubs.streamUrl("broken.mp3")))
        // A closed port on the stubs' host
        val port = ServerSocket(0).use { it.localPort }
        assertEquals("The recording could not start: the station can't be reached.",
            record(stubs.base.substringBeforeLast(':') + ":$port/live.mp3"))
    }
}
