/*
 * Holds the search suggestions. filter replaces the list with the matching known words and redraws
 * it. Each bound row copies its word into the holder's text field when tapped.
 */
package app.remote

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import top.quadenia.simpledict.MainActivity

// The suggestions: known words that match the query; tapping one puts it in the text field.
class SearchAdapter(val holder: MainActivity.SearchViewHolder) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var words = listOf<String>()

    fun filter(query: CharSequence, known: List<String>) {
        // This is a case-insensitive substring match that keeps the order of known. For example,
        // "PP" keeps "apple". An empty query keeps every word.
        words = known.filter { it.contains(query, true) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = words.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {}

    override fun onBindViewHolder(row: RecyclerView.ViewHolder, position: Int) {
        (row.itemView as TextView).text = words[position]
        // The word is read again at tap time from the current words list.
        row.itemView.setOnClickListener { holder.editText.setText(words[position]) }
    }
}
