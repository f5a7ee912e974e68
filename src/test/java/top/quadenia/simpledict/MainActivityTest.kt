/*
 * Robolectric tests of MainActivity against a DictionaryServer served from a daemon thread. The
 * "remote" prefs point at that server, and "dict" holds one local word, "local". Connects and
 * lookups run on worker threads and post back to the UI. So the tests poll with waitFor, which
 * idles the main looper between short sleeps. Helpers reach the search bar's children by index and
 * the settings fields by position, so they depend on those layouts. The tests cover listing,
 * refreshing, suggesting, looking up, adding, deleting, settings and focus.
 */
package top.quadenia.simpledict

import android.content.ClipData
import android.content.Context
import android.content.DialogInterface.*
import android.os.Looper
import android.view.*
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.runner.lifecycle.*
import app.remote.SearchAdapter
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.DictionaryServer
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    lateinit var server: DictionaryServer
    val context: Context get() = RuntimeEnvironment.getApplication()
    val dict get() = context.getSharedPreferences("dict", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        // The server's word file holds one known word, apple.
        val words = File.createTempFile("words", ".txt").apply { writeText("apple=苹果") }
        // Port 0 lets the socket take any free port, which is read back from
        // server.socket.localPort.
        server = DictionaryServer(0, "pw", words)
        thread(isDaemon = true) { server.serve() }
        remote(server.socket.localPort, "pw")
        // commit() writes synchronously, so the activity started later already sees this word.
        dict.edit().putString("local", "本地").commit()
    }

    fun remote(port: Int, password: String) =
        context.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
            .putString("host", "localhost").putInt("port", port).putString("pwd", password).commit()

    fun waitFor(condition: () -> Boolean) {
        // Up to 200 rounds of 20 ms sleep, so about 4 s plus idle time, before failing.
        repeat(200) {
            // Idling runs work that other threads posted with runOnUiThread, such as the list
            // refresh.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        waitFor { !activity.findViewById<SwipeRefreshLayout>(R.id.ffsw).isRefreshing }
    }

    fun dialog(): AlertDialog {
        // Dialogs open only after a lookup on a worker thread, so the test polls for one that is
        // showing.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        // Idling lets the button's handler and any posted refresh finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A dialog with no message view gives the text "null".
     */
    val AlertDialog.message get() = "${findViewById<TextView>(android.R.id.message)?.text}"

    val MainActivity.keys get() = source!!.keys

    fun MainActivity.editText() = findViewById<EditText>(R.id.search_search_edit_text)

    // The search bar's row: 0 navigation, 1 text field, 2 clear, 3 mic.
    fun MainActivity.bar(index: Int) = (findViewById<ViewGroup>(R.id.ffms).getChildAt(0) as ViewGroup).getChildAt(index)

    fun MainActivity.firstRow(list: Int): View {
        // Rows appear only after layout, which needs looper idling, so this waits for at least one
        // child.
        waitFor { findViewById<RecyclerView>(list).childCount > 0 }
        return findViewById<RecyclerView>(list).getChildAt(0)
    }

    @Test
    fun opensWithSavedSettingsAndSearchBar() {
        val activity = start()
        assertEquals(listOf("localhost", server.socket.localPort, "pw"), listOf(activity.host, activity.port, activity.password))
        assertEquals(activity.getString(android.R.string.search_go), "${activity.editText().hint}")
    }

    @Test
    fun listsLastFiveHistoryWordsThenLocalWords() {
        // Seven history words, w1 to w7, are added before the activity starts.
        server.history += (1..7).map { "w$it" }
        // Only the last five history words are listed, oldest first, and the local words follow
        // them.
        assertEquals(listOf("w3", "w4", "w5", "w6", "w7", "local"), start().keys)
    }

    @Test
    fun wrongPasswordOrNoServerListsLocalWords() {
        server.history += "w1"
        // The server answers a wrong password with "-" and closes the connection, so no history is
        // loaded.
        remote(server.socket.localPort, "wrong")
        assertEquals(listOf("local"), start().keys)
        // This port was bound and released at once, so nothing listens there.
        remote(ServerSocket(0).use { it.localPort }, "pw")
        assertEquals(listOf("local"), start().keys)
    }

    @Test
    fun pullToRefreshConnectsAndListsAgain() {
        val activity = start()
        server.history += "fresh"
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.ffsw)
        // Reads the listener the layout keeps in its private field mListener and calls it, instead
        // of simulating a swipe.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // onRefresh connects on a new thread, so this polls until the new word is listed.
        waitFor { "fresh" in activity.keys }
    }

    @Test
    fun typingSuggestsAndSubmittingLooksUp() {
        server.history += "apple"
        val activity = start()
        // Focus makes the suggestion list visible. A GONE RecyclerView lays out no rows, so
        // firstRow would time out.
        activity.editText().requestFocus()
        // "PP" matches "apple" only because the filter ignores case.
        activity.editText().setText("PP")
        assertTrue(activity.searching)
        assertEquals(listOf("apple"), (activity.findViewById<RecyclerView>(R.id.search_recycler_view).adapter as SearchAdapter).words)
        activity.firstRow(R.id.search_recycler_view).performClick()
        assertEquals("apple", "${activity.editText().text}")
        // The IME search action triggers submit, which looks the word up on the server.
        activity.editText().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val dialog = dialog()
        assertEquals("苹果", dialog.message)
        assertEquals("重设", "${dialog.getButton(BUTTON_POSITIVE).text}")
    }

    fun MainActivity.lookUp(word: String): AlertDialog {
        editText().setText(word)
        // Child 0 is the navigation button, which looks up the typed text.
        bar(0).performClick()
        return dialog()
    }

    @Test
    fun tappingListedWordShowsLocalValue() {
        val activity = start()
        // The server history is empty here, so the first row is the local word.
        activity.firstRow(R.id.ffr).performClick()
        assertEquals("本地", dialog().message)
    }

    @Test
    fun unknownWordAddsClipboardTextUnlessEmpty() {
        val activity = start()
        // An empty clip must leave the store unchanged.
        activity.clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        val dialog = activity.lookUp("zzz")
        assertEquals("添加", "${dialog.getButton(BUTTON_POSITIVE).text}")
        dialog.press(BUTTON_POSITIVE)
        assertFalse(dict.contains("zzz"))
        activity.clipboard.setPrimaryClip(ClipData.newPlainText("", "新"))
        activity.lookUp("zzz").press(BUTTON_POSITIVE)
        assertEquals("新", dict.getString("zzz", null))
        // The save's refresh puts the new word in the list.
        assertTrue("zzz" in activity.keys)
    }

    @Test
    fun deletingRemovesWordAndCancelCloses() {
        val activity = start()
        // The neutral button deletes the word.
        activity.lookUp("local").press(BUTTON_NEUTRAL)
        assertFalse(dict.contains("local"))
        // No history and no local words remain, so the list is empty.
        assertEquals(listOf<String>(), activity.keys)
        val dialog = activity.lookUp("zzz")
        // The negative button is DialogCancelListener, which only cancels.
        dialog.press(BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun settingsSaveAndReconnectButNotABadPort() {
        server.history += "w1"
        // The test starts with a wrong password, so at first only the local word is listed.
        remote(server.socket.localPort, "wrong")
        val activity = start()
        // Child 3 is the mic button, which opens the settings dialog.
        activity.bar(3).performClick()
        val dialog = dialog()
        // The dialog's custom view holds one LinearLayout with the host, port and password fields,
        // in that order.
        val fields = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        (fields.getChildAt(1) as EditText).setText("x")
        (fields.getChildAt(2) as EditText).setText("pw")
        dialog.press(BUTTON_POSITIVE)
        // recreate() replaces the activity, so the single resumed one is the new instance.
        val recreated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as MainActivity
        waitFor { recreated.keys == listOf("w1", "local") }
        assertEquals(server.socket.localPort, recreated.port)
    }

    @Test
    fun searchBarFocusClearScrollAndBack() {
        (1..30).forEach { dict.edit().putString("w$it", "").commit() }
        val activity = start()
        val edit = activity.editText()
        val suggestions = activity.findViewById<View>(R.id.search_recycler_view)
        edit.requestFocus()
        assertEquals(View.VISIBLE, suggestions.visibility)
        edit.setText("w1")
        // Child 2 is the clear button.
        activity.bar(2).performClick()
        assertEquals("", "${edit.text}")
        assertFalse(activity.searching)
        activity.findViewById<RecyclerView>(R.id.ffr).scrollBy(0, 500)
        assertFalse(edit.hasFocus())
        assertEquals(View.GONE, suggestions.visibility)
        edit.requestFocus()
        edit.setText("w")
        // This word is added after start, with no refresh.
        dict.edit().putString("late", "").commit()
        // The test expects back to take focus off the bar and to list the words again, which picks
        // up "late".
        activity.onBackPressed()
        assertFalse(edit.hasFocus())
        assertTrue("late" in activity.keys)
    }
}
