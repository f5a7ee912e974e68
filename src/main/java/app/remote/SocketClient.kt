/*
 * Wraps one TCP socket with a retrying connect, a raw string send and a buffered read; send and
 * receive do nothing until connect has set the socket and both streams.
 */
package app.remote

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

class SocketClient(val ip: String, val port: Int) {
    var socket: Socket? = null
    var output: OutputStream? = null
    var input: InputStream? = null

    // 读取到的数据不足一个缓冲区且已达到最小长度时结束，出错时返回已读取的部分
    fun readAll(minLength: Int = -1, bufferSize: Int=4096): ByteArray {
        var result = byteArrayOf()
        try {
            // End of stream counts as length 0, so reads of 4096, 4096 and then 100 bytes stop
            // with 8292 bytes when minLength is -1.
            if(isConnected()) do {
                val buffer = ByteArray(bufferSize)
                val len = input?.read(buffer)?.takeIf { it != -1 } ?: 0
                result += buffer.copyOf(len)
            } while (len == bufferSize || result.size < minLength)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return result
    }

    fun connect(count: Int) {
        // Attempts are counted from the caller's start value, so starting at 0 allows four tries.
        if(count > 3) return
        try {
            socket = Socket(ip, port)
            input = socket?.getInputStream()
            output = socket?.getOutputStream()
            // The timeout is in milliseconds, so a stalled read ends in a SocketTimeoutException,
            // which readAll catches and returns the bytes read so far.
            socket?.soTimeout = 2333
            if(!isConnected()) connect(count+1)
        } catch (e: IOException) {
            e.printStackTrace()
            connect(count+1)
        }
    }

    /**
     * Checks only that the socket and streams were obtained, not that the peer is still reachable.
     */
    fun isConnected() = socket != null && input != null && output != null

    fun receive() = readAll()
        .decodeToString()

    fun send(msg: CharSequence?) {
        try {
            if (!isConnected() || msg == null) return
            output?.write("$msg".toByteArray())
            output?.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
