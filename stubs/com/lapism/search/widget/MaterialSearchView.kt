// Stand-in for the search bar of com.lapism.search, which no registry here serves: a text field with
// navigation, clear and mic buttons over a suggestion list; only the members the app calls.
package com.lapism.search.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.lapism.search.R

class MaterialSearchView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    interface OnQueryTextListener {
        fun onQueryTextChange(newText: CharSequence)
        fun onQueryTextSubmit(query: CharSequence)
    }

    private val navigation = ImageButton(context)
    private val editText = EditText(context).apply {
        id = R.id.search_search_edit_text
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    private val clear = ImageButton(context).apply { setImageResource(android.R.drawable.ic_menu_close_clear_cancel) }
    private val mic = ImageButton(context)
    private val recyclerView = RecyclerView(context).apply { id = R.id.search_recycler_view; visibility = GONE }

    init {
        orientation = VERTICAL
        addView(LinearLayout(context).apply {
            addView(navigation)
            addView(editText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(clear)
            addView(mic)
        })
        addView(recyclerView)
    }

    fun setAdapterLayoutManager(layoutManager: RecyclerView.LayoutManager) { recyclerView.layoutManager = layoutManager }
    fun setAdapter(adapter: RecyclerView.Adapter<*>) { recyclerView.adapter = adapter }
    // Every kind of navigation icon shows as the search icon here.
    fun setNavigationIconSupport(support: Int) = navigation.setImageResource(android.R.drawable.ic_menu_search)
    fun setMicIconImageResource(resource: Int) = mic.setImageResource(resource)
    fun setTextHint(hint: Int) = editText.setHint(hint)
    fun setOnNavigationClickListener(listener: OnClickListener) = navigation.setOnClickListener(listener)
    fun setOnMicClickListener(listener: OnClickListener) = mic.setOnClickListener(listener)
    fun setOnClearClickListener(listener: OnClickListener) = clear.setOnClickListener(listener)
    fun setOnQueryTextListener(listener: OnQueryTextListener) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = listener.onQueryTextChange(s)
            override fun afterTextChanged(s: Editable) {}
        })
        editText.setOnEditorActionListener { _, _, _ -> listener.onQueryTextSubmit(editText.text); true }
    }
    override fun setOnFocusChangeListener(listener: OnFocusChangeListener?) { editText.onFocusChangeListener = listener }
}
