/*
 * Connects the search bar's events to the activity. A text change sets activity.searching and
 * refilters the suggestions from the source's current keys. Submit and the navigation icon both
 * look up through source.show, and clear empties the field. Scrolling the list and losing focus
 * hide the suggestions, and the mic opens the settings dialog, which ends by recreating the
 * activity. Where the activity has no source yet, lookups do nothing and suggestions filter an
 * empty list.
 */
package app.remote

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lapism.search.widget.MaterialSearchView
import top.quadenia.simpledict.MainActivity
import top.quadenia.simpledict.R

// Typing marks a search and suggests the known words that match; submitting looks the query up.
class QueryListener(val adapter: SearchAdapter, val suggestions: RecyclerView, val activity: MainActivity) :
    MaterialSearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: CharSequence) {
        activity.searching = true
        // With no source, an empty list is filtered, so no suggestions show.
        adapter.filter(newText, activity.source?.keys ?: listOf())
    }

    override fun onQueryTextSubmit(query: CharSequence) {
        // "$query" turns the CharSequence into a String. The suggestion list is passed as the view
        // the dialog is tied to.
        activity.source?.show("$query", suggestions)
    }
}

// Suggestions show while the search bar has focus.
class FocusListener(val searchView: MaterialSearchView) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        searchView.findViewById<View>(R.id.search_recycler_view).visibility = if (hasFocus) View.VISIBLE else View.GONE
    }
}

class NavigationClickListener(val searchView: MaterialSearchView, val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // The text is read from the field at tap time, so tapping the icon looks up whatever is
        // typed, as submitting does.
        activity.source?.show("${searchView.findViewById<EditText>(R.id.search_search_edit_text).text}", searchView)
    }
}

class ClearClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.findViewById<EditText>(R.id.search_search_edit_text).setText("")
        // This is set after setText, because a query listener on the field would set searching
        // back to true on that change.
        activity.searching = false
    }
}

// Scrolling the list takes focus off the search bar.
class ScrollListener(val activity: MainActivity) : View.OnScrollChangeListener {
    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // The bar is found by id on each scroll. Losing focus lets FocusListener hide the
        // suggestions.
        activity.findViewById<MaterialSearchView>(R.id.ffms).clearFocus()
    }
}

// The settings dialog: host, port and password go to prefs "remote", and the recreated activity
// connects with them.
class MicClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.run {
            // Pairs each hint resource with its current value, in the order host, port, password.
            // The Int port is shown as text.
            val fields = listOf(R.string.host to host, R.string.port to "$port", R.string.password to password).map {
                EditText(this).apply { setHint(it.first); setText(it.second) }
            }
            AlertDialog.Builder(this).apply {
                setTitle(R.string.settings)
                // this@run is the activity; a plain this here would be the Builder.
                setView(LinearLayout(this@run).apply { orientation = LinearLayout.VERTICAL; fields.forEach(::addView) })
                setPositiveButton(android.R.string.ok) { _, _ ->
                    val (newHost, newPort, newPassword) = fields.map { "${it.text}" }
                    getSharedPreferences("remote", Context.MODE_PRIVATE).edit().apply {
                        putString("host", newHost)
                        // The password goes under key "pwd", not "password".
                        putString("pwd", newPassword)
                        // A port that is not a number is not saved.
                        newPort.toIntOrNull()?.let { putInt("port", it) }
                    }.apply()
                    recreate()
                }
                // Cancel changes nothing and only closes the dialog.
                setNegativeButton(android.R.string.cancel, DialogCancelListener)
                show()
            }
        }
    }
}
