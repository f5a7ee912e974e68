package app.remote

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import top.quadenia.simpledict.MainActivity

// The word list: a row for each word loadKeys gives; tapping one shows its entry.
abstract class DictionarySource(holder: MainActivity.ListViewHolder) : RecyclerView.Adapter<MainActivity.ListViewHolder>() {
    val mainActivity = holder.mainActivity
    var keys = listOf<String>()

    abstract fun loadKeys(): List<String>
    abstract fun lookup(query: String): String?

    fun refresh() {
        keys = loadKeys()
        notifyDataSetChanged()
    }

    // Looks the word up off the main thread, then opens the dialog on it.
    fun show(key: String, view: View) = Thread {
        val value = lookup(key)
        mainActivity.runOnUiThread { MainActivity.showEditDialog(mainActivity, key, value, view) }
    }.start()

    override fun getItemCount() = keys.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = mainActivity.ListViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false))

    override fun onBindViewHolder(holder: MainActivity.ListViewHolder, position: Int) {
        (holder.itemView as TextView).text = keys[position]
        holder.itemView.setOnClickListener { show(keys[position], it) }
    }
}
