package top.quadenia.simpledict

import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.remote.SearchAdapter
import com.lapism.search.widget.MaterialSearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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

    @Before
    fun startServer() {
        val words = File.createTempFile("words", ".txt").apply { writeText("apple=苹果\nbook=书\n") }
        server = DictionaryServer(0, "pw", words)
        thread(isDaemon = true) { server.serve() }
        remote(server.socket.localPort, "pw")
        context.getSharedPreferences("dict", Context.MODE_PRIVATE).edit().putString("local", "本地").commit()
    }

    fun remote(port: Int, password: String) =
        context.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
            .putString("host", "localhost").putInt("port", port).putString("pwd", password).commit()

    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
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
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun message(dialog: AlertDialog) = "${dialog.findViewById<TextView>(android.R.id.message)?.text}"

    fun MainActivity.editText() = findViewById<EditText>(R.id.search_search_edit_text)

    // The search bar's row: 0 navigation, 1 text field, 2 clear, 3 mic.
    fun MainActivity.bar(index: Int) = (findViewById<ViewGroup>(R.id.ffms).getChildAt(0) as ViewGroup).getChildAt(index)

    fun MainActivity.row(list: Int, position: Int): View {
        waitFor { findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position) != null }
        return findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun opensWithSavedSettingsAndSearchBar() {
        val activity = start()
        assertEquals("localhost", activity.host)
        assertEquals(server.socket.localPort, activity.port)
        assertEquals("pw", activity.password)
        assertEquals(activity.getString(android.R.string.search_go), "${activity.editText().hint}")
    }

    @Test
    fun listsLastFiveHistoryWordsThenLocalWords() {
        server.history += (1..7).map { "w$it" }
        assertEquals(listOf("w3", "w4", "w5", "w6", "w7", "local"), start().source!!.keys)
    }

    @Test
    fun wrongPasswordOrNoServerListsLocalWords() {
        server.history += "w1"
        remote(server.socket.localPort, "wrong")
        assertEquals(listOf("local"), start().source!!.keys)
        remote(ServerSocket(0).use { it.localPort }, "pw")
        assertEquals(listOf("local"), start().source!!.keys)
    }

    @Test
    fun pullToRefreshConnectsAndListsAgain() {
        val activity = start()
        server.history += "fresh"
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.ffsw)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { "fresh" in activity.source!!.keys }
    }

    @Test
    fun typingSuggestsAndSubmittingLooksUp() {
        server.history += "apple"
        val activity = start()
        activity.editText().setText("PP")
        assertTrue(activity.searching)
        assertEquals(listOf("apple"), (activity.findViewById<RecyclerView>(R.id.search_recycler_view).adapter as SearchAdapter).words)
        activity.row(R.id.search_recycler_view, 0).performClick()
        assertEquals("apple", "${activity.editText().text}")
        activity.editText().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val dialog = dialog()
        assertEquals("苹果", message(dialog))
        assertEquals("重设", "${dialog.getButton(DialogInterface.BUTTON_POSITIVE).text}")
    }

    fun MainActivity.lookUp(word: String): AlertDialog {
        editText().setText(word)
        bar(0).performClick()
        return dialog()
    }

    @Test
    fun unknownWordOffersAdding() {
        assertEquals("添加", "${start().lookUp("zzz").getButton(DialogInterface.BUTTON_POSITIVE).text}")
    }

    @Test
    fun tappingListedWordShowsLocalValue() {
        val activity = start()
        activity.row(R.id.ffr, 0).performClick()
        assertEquals("本地", message(dialog()))
    }
}
