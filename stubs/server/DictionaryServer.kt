// Stand-in for the remote dictionary server, which can't be had here. It speaks the protocol
// documented at the top of app.remote.Dictionary, one reply for each message read.
// Arguments: port, password and a word file whose lines are word=meaning.
package server

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class DictionaryServer(port: Int, val password: String, wordFile: File) {
    val socket = ServerSocket(port)
    val words = wordFile.readLines().map { it.split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
    val history = mutableListOf<String>()

    fun serve() {
        while (true) socket.accept().let { thread { answer(it) } }
    }

    private fun answer(client: Socket) = client.use {
        val buffer = ByteArray(4096)
        var authorized = false
        while (true) {
            val length = it.getInputStream().read(buffer)
            if (length < 0) break
            val message = buffer.decodeToString(0, length)
            val reply = when {
                !authorized -> { authorized = message == "p$password"; if (authorized) "+" else "-" }
                message == "h" -> "+" + synchronized(history) { history.joinToString("\n") }
                message.startsWith("f") -> message.substring(1).let { word ->
                    synchronized(history) { history.add(word) }
                    words[word]?.let { meaning -> "+$meaning" } ?: "-"
                }
                else -> "-"
            }
            it.getOutputStream().write(reply.toByteArray())
            // A wrong password ends the connection.
            if (!authorized) break
        }
    }
}

fun main(args: Array<String>) = DictionaryServer(args[0].toInt(), args[1], File(args[2])).serve()
