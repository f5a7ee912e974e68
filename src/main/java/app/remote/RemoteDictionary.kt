/*
 * Lists recent history entries plus locally saved keys, and answers a lookup from the remote
 * dictionary first, then from local preferences.
 */
package app.remote

import android.content.Context
import top.quadenia.simpledict.MainActivity

class RemoteDictionary(val holder: MainActivity.ListViewHolder): DictionarySource(holder) {
    override fun loadKeys() = holder.mainActivity.run {
            getSharedPreferences("dict", Context.MODE_PRIVATE).all.keys.run {
                // If dictionary or history is null, the list is empty even when saved keys exist.
                dictionary?.history?.run {
                    // Keeps at most the last five history entries: size 8 gives start 3 and copies
                    // indices 3 to 7.
                    size.let { if(it>5) it-5 else 0 }.let { s ->
                        copyOfRange(s,size)
                    }
                }?.plus(toTypedArray())?.toList() ?: listOf()
            }
        }

    override fun lookup(query: String): String? = holder.mainActivity.run {
        dictionary?.find(query) ?: run {
            // A missing key yields the string "null", which showEditDialog treats as an add.
            getSharedPreferences("dict", Context.MODE_PRIVATE).getString(query, "null")
        }
    }
}
