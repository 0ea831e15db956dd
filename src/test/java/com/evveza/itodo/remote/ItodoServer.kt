package com.evveza.itodo.remote

import org.junit.rules.ExternalResource
import java.util.TimeZone

/**
 * Class rule: runs stubs/server/itodo-server.js (the stand-in for the iTodo REST server) on a free
 * port for one test class, in this JVM's time zone, and stops it afterwards.
 */
class ItodoServer : ExternalResource() {
    private lateinit var process: Process
    var port = 0
        private set

    /** The address a user types into 服务器配置. */
    val address get() = "http://127.0.0.1:$port"

    override fun before() {
        process = ProcessBuilder("node", "stubs/server/itodo-server.js", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .apply { environment()["TZ"] = TimeZone.getDefault().id }
            .start()
        // "listening on 127.0.0.1:PORT"
        val line = process.inputStream.bufferedReader().readLine() ?: error("itodo-server did not start")
        port = line.substringAfterLast(':').trim().toInt()
    }

    override fun after() {
        process.destroy()
    }
}
