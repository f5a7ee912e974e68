package app.remote

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import top.quadenia.simpledict.MainActivity
import top.quadenia.simpledict.R

// Connects and loads the history, then lists the words and stops the spinner on the UI thread.
class ConnectTask(val activity: MainActivity) : Runnable {
    override fun run() {
        activity.dictionary?.run { if (connect()) loadHistory() }
        activity.runOnUiThread {
            activity.source?.refresh()
            activity.findViewById<SwipeRefreshLayout>(R.id.ffsw).isRefreshing = false
        }
    }
}

class RefreshListener(val activity: MainActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() = Thread(ConnectTask(activity)).start()
}
