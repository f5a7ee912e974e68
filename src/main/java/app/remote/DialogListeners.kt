/*
 * Button handlers for the word dialog. Save and delete both write the "dict" preferences and then
 * call the activity's source to rebuild the word list, so a change shows at once; cancel only
 * closes the dialog.
 */
package app.remote

import android.content.Context
import android.content.DialogInterface
import android.view.View
import top.quadenia.simpledict.MainActivity

// Stores the clipboard's text as the word's value in the local store; an empty clipboard stores nothing.
class EditDialogSaveListener(val activity: MainActivity, val value: String?, val name: String, val key: String, val view: View) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only the first clip item is read. A missing clip, item or text skips the save just as an
        // empty text does.
        activity.clipboard.primaryClip?.getItemAt(0)?.text?.takeIf { it.isNotEmpty() }?.let {
            activity.getSharedPreferences("dict", Context.MODE_PRIVATE).edit().putString(key, "$it").apply()
            activity.source?.refresh()
        }
    }
}

class EditDialogDeleteListener(val activity: MainActivity, val key: String, val view: View, val value: String?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // apply() writes to disk later but changes the in-memory preferences at once, before the
        // refresh below runs.
        activity.getSharedPreferences("dict", Context.MODE_PRIVATE).edit().remove(key).apply()
        activity.source?.refresh()
    }
}

object DialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}
