package app.remote

/**
 * Client of the remote dictionary server, over SocketClient. Each request is one UTF-8 message,
 * answered by one reply that starts with "+" (done, the payload follows) or "-" (refused or unknown).
 * - "p" + password: the first message of a connection; after "-" the server closes it.
 * - "h": the words looked up so far, oldest first, one a line.
 * - "f" + word: the word's meaning; the server adds the word to its history.
 */
class Dictionary(val client: SocketClient, val password: String) {
    // Empty until the server answers, so the local words list on their own.
    var history: Array<String> = arrayOf()

    // Whether the server took the password.
    fun connect(): Boolean {
        client.connect(0)
        return request("p$password") != null
    }

    fun loadHistory() {
        request("h")?.let { history = it.split("\n").filter(String::isNotEmpty).toTypedArray() }
    }

    fun find(query: String) = request("f$query")

    private fun request(message: String) = client.run {
        send(message)
        receive().takeIf { it.startsWith("+") }?.substring(1)
    }
}
