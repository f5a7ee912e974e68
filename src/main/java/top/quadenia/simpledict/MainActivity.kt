/*
 * Shows dictionary entries in a list with a search bar above it and connects both to listener
 * classes. onCreate loads connection settings from the "remote" preferences and builds the
 * Dictionary from them. It then sets a RemoteDictionary as the list adapter and starts ConnectTask
 * while the refresh indicator spins. The searching flag is shared by the back handler and the edit
 * dialog.
 */
package top.quadenia.simpledict

import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.remote.ClearClickListener
import app.remote.ConnectTask
import app.remote.DialogCancelListener
import app.remote.Dictionary
import app.remote.DictionarySource
import app.remote.EditDialogDeleteListener
import app.remote.EditDialogSaveListener
import app.remote.FocusListener
import app.remote.MicClickListener
import app.remote.NavigationClickListener
import app.remote.QueryListener
import app.remote.RefreshListener
import app.remote.RemoteDictionary
import app.remote.ScrollListener
import app.remote.SearchAdapter
import app.remote.SocketClient
import com.lapism.search.widget.MaterialSearchView

class MainActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_MODE = 0
        fun showEditDialog(activity: MainActivity, key: String, value: String?, view: View) {
            // A null value and the string "null" both open the dialog in add mode;
            // RemoteDictionary.lookup returns "null" for unknown keys.
            val isAdd = value == null || value == "null"
            val name = if (isAdd) "添加" else "重设"
            // Clearing searching stops the next back press from refreshing the list.
            activity.searching = false
            AlertDialog.Builder(activity).apply {
                setTitle(key)
                setMessage(value)
                setPositiveButton(name, EditDialogSaveListener(activity, value, name, key, view))
                setNeutralButton("删除", EditDialogDeleteListener(activity, key, view, value))
                setNegativeButton(android.R.string.cancel, DialogCancelListener)
                show()
            }
        }
    }
    /**
     * These defaults apply only when the "remote" preferences lack the matching key.
     */
    var host = "127.0.0.1"
    var port = 80
    lateinit var clipboard: ClipboardManager
    var password = "demo"
    var dictionary: Dictionary? = null
    var source: DictionarySource? = null
    var searching = false

    override fun onBackPressed() {
        // While the search bar has focus, Back leaves search instead of closing the activity.
        if(findViewById<MaterialSearchView>(R.id.ffms).hasFocus()) {
            if(searching) source?.refresh()
            findViewById<MaterialSearchView>(R.id.ffms).clearFocus()
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Settings are loaded before the Dictionary is built because SocketClient keeps host and
        // port as read-only values.
        getSharedPreferences("remote", MODE_PRIVATE)?.apply {
            if(contains("host")) getString("host", host)?.let { host = it }
            if(contains("port")) port = getInt("port", port)
            if(contains("pwd")) getString("pwd", password)?.let { password = it }
        }
        dictionary = Dictionary(SocketClient(host, port), password)

        // The holder wraps the list view and lets RemoteDictionary reach this activity's
        // dictionary and preferences.
        source = RemoteDictionary(ListViewHolder(findViewById(R.id.ffr)))
        clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        findViewById<RecyclerView?>(R.id.ffr).apply {
            layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.VERTICAL, false)
            // source was assigned just above, so the non-null assertion holds here.
            adapter = source!!
            setOnScrollChangeListener(ScrollListener(this@MainActivity))
        }
        findViewById<SwipeRefreshLayout>(R.id.ffsw).apply {
            setOnRefreshListener(RefreshListener(this@MainActivity))
            // Shows the refresh indicator, then runs ConnectTask on its own thread instead of the
            // UI thread.
            isRefreshing = true
            Thread(ConnectTask(this@MainActivity)).start()
        }

        findViewById<MaterialSearchView>(R.id.ffms).apply {
            // The search view's own suggestion list and text field are looked up by the library's
            // ids and handed to SearchAdapter.
            val suggestions: RecyclerView = findViewById(R.id.search_recycler_view)
            setAdapterLayoutManager(LinearLayoutManager(this@MainActivity, LinearLayoutManager.VERTICAL, false))
            val editText: EditText = findViewById(R.id.search_search_edit_text)
            val adapter = SearchAdapter(SearchViewHolder(suggestions, editText))
            setAdapter(adapter)
            setNavigationIconSupport(3)
            // The mic button shows a settings icon, and its clicks go to MicClickListener.
            setMicIconImageResource(R.drawable.ic_setting)
            setOnNavigationClickListener(NavigationClickListener(this, this@MainActivity))
            setTextHint(android.R.string.search_go)
            setOnQueryTextListener(QueryListener(adapter, suggestions, this@MainActivity))
            setOnMicClickListener(MicClickListener(this@MainActivity))
            setOnClearClickListener(ClearClickListener(this@MainActivity))
            setOnFocusChangeListener(FocusListener(this))
        }
    }

    open inner class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * As an inner class, each holder keeps a reference to the activity that mainActivity returns.
     */
    inner class ListViewHolder(itemView: View) : ViewHolderBase(itemView) {
        // 所属的Activity
        val mainActivity: MainActivity get() = this@MainActivity
    }

    inner class SearchViewHolder(itemView: View, val editText: EditText) : ViewHolderBase(itemView)
}
