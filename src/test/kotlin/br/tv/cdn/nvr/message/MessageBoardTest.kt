/*
 * Signs in against Backend, opens Discussions from the drawer, and drives MessagesFragment and the
 * screens it opens by clicking views found by id. After each action it checks both the UI and the
 * Backend tables. The expected counts, titles and ids come from the seeded rows: three topics, two
 * murals and three messages. startBackend runs before each test, and the sign-in helpers must run
 * before anything reads activity. Helpers that poll, idle the looper or swap JVM-wide hooks do the
 * waiting and side checks. The hooks are always restored in finally blocks.
 */
package br.tv.cdn.nvr.message

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.AppTest
import br.tv.cdn.nvr.MainActivity
import br.tv.cdn.nvr.stub.AuthRoutes
import br.tv.cdn.nvr.stub.Backend
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The message board, opened from the drawer after sign-in, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class MessageBoardTest {
    /**
     * Set only by signedInApp; any helper that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    @Before
    fun backend() = AppTest.startBackend()

    /** The app, then a session with the user data the start stores (userData, is_admin). */
    private fun signedInApp() {
        // get blocks until the launched activity exists and returns it.
        activity = AppTest.launch().get()
        AppTest.signedIn()
        AppTest.online(activity)
        // The stored user is built from the seeded admin row; first throws if no user is named
        // admin.
        val user = AuthRoutes.publicUser(Backend.rows("users").first { it["username"].asString == "admin" })
        // commit writes synchronously, so the board sees the admin flag on its first load.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("userData", user.toString()).putBoolean("is_admin", true).commit()
    }

    /** Opens Discussions from the drawer and waits until its loads settle. */
    private fun openBoard(): MainActivity {
        signedInApp()
        // Triggers the drawer's Discussions item as a selection would.
        activity.navView.menu.performIdentifierAction(R.id.nav_messages, 0)
        // Two mural titles mean the board and its mural list have both loaded. The wait allows up
        // to 120 s.
        AppTest.waitUntil(120_000) { screen() is MessagesFragment && muralTitles().size == 2 }
        settle()
        return activity
    }

    /** Lets the background loads still running finish. */
    private fun settle() {
        // Spends 1.5 s of real time idling the main looper every 20 ms. Work that background loads
        // post to Main then runs without moving the looper clock.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** Waits while also moving the main looper's clock, for screens that delay on Main. */
    private fun waitTicking(condition: () -> Boolean) =
        AppTest.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.nav_container)

    /**
     * children lists only attached row views, so off-screen rows are missing; the tall h1200dp
     * screen keeps the seeded rows on screen. An absent RecyclerView gives an empty list.
     */
    private fun rows(id: Int): List<View> = activity.findViewById<RecyclerView>(id)?.children?.toList() ?: listOf()

    /**
     * Every attached row must contain textId, or the findViewById result is null and the call
     * throws.
     */
    private fun texts(id: Int, textId: Int) = rows(id).map { it.findViewById<TextView>(textId).text.toString() }

    private fun muralTitles() = texts(R.id.frame_recycler_view, R.id.tvNotificationTitle)

    private fun authors() = texts(R.id.frame_recycler_view, R.id.tvAuthor)

    /**
     * first throws NoSuchElementException if no shown mural has that title.
     */
    private fun mural(title: String) = rows(R.id.frame_recycler_view).first {
        it.findViewById<TextView>(R.id.tvNotificationTitle).text == title
    }

    private fun topicButton(title: String) = rows(R.id.messages_recycler_view)
        .map { it.findViewById<Button>(R.id.tvTitle) }.first { it.text == title }

    /**
     * Null when no dialog has been shown or the latest one has no message view.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun data(table: String) = Backend.rows(table)

    private fun choose(menuItem: Int) {
        // The add button opens a popup. Its listener is called with the item directly, and the
        // looper is idled so the resulting screen change runs.
        activity.findViewById<View>(R.id.btnAddTopic).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(menuItem))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun typeInto(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** The board's requests made on the main thread while [block] runs (the JVM asks the response cache on the asking thread). */
    private fun mainThreadRequests(block: () -> Unit): List<String> {
        // Synchronized because network threads may add to the list while the test thread reads it.
        val paths = Collections.synchronizedList(mutableListOf<String>())
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: Map<String, List<String>>): CacheResponse? {
                // HttpURLConnection asks the default cache on the thread making the request. Only
                // /mural requests made on the main thread are recorded. Returning null means a
                // cache miss, so every request still goes out.
                if (Looper.getMainLooper().isCurrentThread && "/mural" in uri.path) paths.add("$method ${uri.path}")
                return null
            }
            override fun put(uri: URI, conn: URLConnection): CacheRequest? = null
        })
        // Resetting to null in finally keeps the hook from leaking into later tests, even when
        // block fails.
        try { block() } finally { ResponseCache.setDefault(null) }
        return paths.toList()
    }

    /** What the app's threads and coroutines left uncaught while [block] runs. */
    private fun crashes(block: () -> Unit): List<Throwable> {
        val thrown = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught throwables instead of letting them end the run. The previous handler
        // is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.add(e) }
        try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(handler) }
        return thrown.toList()
    }

    /** The send button of a details screen (rows have a "response" view too). */
    private fun send() = activity.findViewById<View>(R.id.responseContainer).findViewById<View>(R.id.response).performClick()

    @Test
    fun boardShowsTheTopicsAndAllMuralsWithAuthorsTopicsAndReadMore() {
        openBoard()
        assertEquals(listOf("Todos", "Avisos", "Manutenção"), texts(R.id.messages_recycler_view, R.id.tvTitle))
        assertEquals(listOf("Horário da portaria", "Câmera do estacionamento"), muralTitles())
        assertEquals(listOf("@admin", "@bruno"), authors())
        assertEquals(listOf("Avisos", "Manutenção"), texts(R.id.frame_recycler_view, R.id.frame))
        // The add button is shown because the session was stored with is_admin true.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnAddTopic).visibility)
        assertEquals(activity.getString(R.string.discussions), activity.supportActionBar?.title)
        // "Read more" on a description over 150 characters
        val row = mural("Horário da portaria")
        val text = row.findViewById<TextView>(R.id.tvNotificationText)
        // A description over 150 characters is cut to 150 and given "...", giving 153 characters.
        assertEquals(153, text.text.length)
        assertTrue(text.text.endsWith("..."))
        // Read more restores the full backend description and hides the button. A short
        // description never shows the button.
        row.findViewById<View>(R.id.btnReadMore).performClick()
        assertEquals(data("murals")[0]["description"].asString, text.text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.btnReadMore).visibility)
        assertEquals(View.GONE, mural("Câmera do estacionamento").findViewById<View>(R.id.btnReadMore).visibility)
    }

    @Test
    fun aTopicFiltersTheMuralsAndTodosShowsAllAgain() {
        openBoard()
        // Selecting a topic reloads the murals for it and reveals editTopic.
        topicButton("Manutenção").performClick()
        AppTest.waitUntil(60_000) { muralTitles() == listOf("Câmera do estacionamento") }
        assertEquals(listOf("Manutenção"), texts(R.id.frame_recycler_view, R.id.frame))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.editTopic).visibility)
        // The highlight follows the selection (the rows re-check it every 200 ms on the main thread)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertEquals(listOf(251, 251, 120), rows(R.id.messages_recycler_view).map { it.findViewById<Button>(R.id.tvTitle).background.alpha })
        // Rebinding the topic rows keeps the chosen topic's murals
        activity.findViewById<RecyclerView>(R.id.messages_recycler_view).adapter!!.notifyDataSetChanged()
        settle()
        assertEquals(listOf("Câmera do estacionamento"), muralTitles())
        // A post hides its reply box; a thread row recycled from it shows it again
        assertEquals(View.VISIBLE, mural("Câmera do estacionamento").findViewById<View>(R.id.response).visibility)
        topicButton("Todos").performClick()
        AppTest.waitUntil(60_000) { muralTitles().size == 2 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.editTopic).visibility)
        assertEquals(View.GONE, mural("Horário da portaria").findViewById<View>(R.id.response).visibility)
    }

    @Test
    fun anAdminCreatesATopicAndRenamesIt() {
        openBoard()
        // Through the popup the admin reaches TopicCreateUpdate. waitTicking is needed because
        // that screen returns to the board after a delay on Main.
        choose(R.id.create_topic)
        assertTrue(screen() is TopicCreateUpdate)
        typeInto(R.id.title, "Segurança")
        activity.findViewById<View>(R.id.update).performClick()
        waitTicking { screen() is MessagesFragment }
        assertEquals(activity.getString(R.string.success_create_topic), ShadowToast.getTextOfLatestToast())
        assertEquals("Segurança", data("topics").last()["title"].asString)
        // The topic list reloads on its own, and settle lets the mural load finish before the next
        // tap.
        AppTest.waitUntil(60_000) { texts(R.id.messages_recycler_view, R.id.tvTitle).contains("Segurança") }
        settle()

        topicButton("Segurança").performClick()
        // With the new topic selected, editTopic opens the form filled with its title under the
        // edit_topic heading.
        activity.findViewById<View>(R.id.editTopic).performClick()
        AppTest.waitUntil(60_000) { screen() is TopicCreateUpdate }
        assertEquals("Segurança", activity.findViewById<EditText>(R.id.title).text.toString())
        assertEquals(activity.getString(R.string.edit_topic), activity.findViewById<TextView>(R.id.pageTitle).text)
        typeInto(R.id.title, "Segurança patrimonial")
        activity.findViewById<View>(R.id.update).performClick()
        waitTicking { screen() is MessagesFragment }
        assertEquals(activity.getString(R.string.success_update_topic), ShadowToast.getTextOfLatestToast())
        assertEquals("Segurança patrimonial", data("topics").last()["title"].asString)
        // Three seeded topics plus the one created: the rename updates the row instead of adding
        // one.
        assertEquals(4, data("topics").size)
    }

    @Test
    fun anEmptyOrTooLongTopicTitleIsNotSent() {
        openBoard()
        choose(R.id.create_topic)
        // An empty title shows obrigatory_fields, and a 256-character title shows size_error;
        // neither reaches the topics table.
        activity.findViewById<View>(R.id.update).performClick()
        assertEquals(activity.getString(R.string.obrigatory_fields), dialogMessage())
        typeInto(R.id.title, "x".repeat(256))
        activity.findViewById<View>(R.id.update).performClick()
        assertEquals(activity.getString(R.string.size_error), dialogMessage())
        assertEquals(3, data("topics").size)
    }

    @Test
    fun anAdminCreatesAThreadInATopic() {
        openBoard()
        choose(R.id.create_mural)
        assertTrue(screen() is MuralCreateUpdate)
        typeInto(R.id.title, "Portão travado")
        typeInto(R.id.description, "O portão da garagem não abre.")
        // Position 1 of each spinner is picked; the saved row shows type thread and category 2,
        // created by user 1.
        activity.findViewById<Spinner>(R.id.types).setSelection(1)
        activity.findViewById<Spinner>(R.id.topics).setSelection(1)
        activity.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil(60_000) { screen() is MessagesFragment }
        assertEquals(activity.getString(R.string.success_create_discussion), ShadowToast.getTextOfLatestToast())
        val created = data("murals").last()
        assertEquals(listOf("Portão travado", "thread", "2", "1"),
            listOf("title", "type", "mural_category_id", "created_by").map { created[it].asString })
    }

    @Test
    fun muralValidationShowsOneDialogAndKeepsTheForm() {
        openBoard()
        choose(R.id.create_mural)
        typeInto(R.id.title, "Sem descrição")
        // A missing description shows obrigatory_fields, and this dialog is dismissed so the size
        // check can show its own.
        activity.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil(60_000) { dialogMessage() != null }
        assertEquals(activity.getString(R.string.obrigatory_fields), dialogMessage())
        ShadowDialog.getLatestDialog().dismiss()
        typeInto(R.id.description, "y".repeat(256))
        activity.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil(60_000) { dialogMessage() == activity.getString(R.string.size_error) }
        // settle gives any follow-up dialog or request time to appear before the checks below.
        settle()
        // No second "error creating" dialog follows, the button is back and nothing was sent
        assertEquals(activity.getString(R.string.size_error), dialogMessage())
        // After a rejected save the button is shown again, the spinner is hidden, and no mural is
        // added beyond the three seeded.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.update).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_circular_mural).visibility)
        assertEquals(3, data("murals").size)
        assertTrue(screen() is MuralCreateUpdate)
        // Leaving while a valid mural is being sent: it is saved and the board shows again, without a crash
        typeInto(R.id.description, "y")
        // Pressing back right after a valid save must still store the mural, with no uncaught
        // throwable from the screen that was left.
        val thrown = crashes {
            activity.findViewById<View>(R.id.update).performClick()
            activity.onBackPressedDispatcher.onBackPressed()
            AppTest.waitUntil(60_000) { data("murals").size == 4 }
            settle()
        }
        assertEquals(listOf<Throwable>(), thrown)
        assertTrue(screen() is MessagesFragment)
    }

    @Test
    fun aPostOpensWithItsDateAndAnAdminEditsIt() {
        openBoard()
        // Opening the post shows its title, its date prefixed by send_on, and its title in the
        // action bar.
        mural("Horário da portaria").findViewById<View>(R.id.container).performClick()
        AppTest.waitUntil(60_000) { screen() is PostDetails }
        assertEquals("Horário da portaria", activity.findViewById<TextView>(R.id.title).text)
        assertEquals(activity.getString(R.string.send_on) + " 05/11/26 08:15", activity.findViewById<TextView>(R.id.update_at).text)
        assertEquals("Horário da portaria", activity.supportActionBar?.title)

        // Editing a post hides the type spinner and preselects its topic. The update keeps type
        // post on row 0.
        activity.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil(60_000) { screen() is MuralCreateUpdate }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.types).visibility)
        assertEquals("Avisos", activity.findViewById<Spinner>(R.id.topics).selectedItem)
        typeInto(R.id.title, "Novo horário da portaria")
        activity.findViewById<View>(R.id.update).performClick()
        AppTest.waitUntil(60_000) { screen() is MessagesFragment }
        assertEquals(activity.getString(R.string.success_update_discussion), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Novo horário da portaria", "post"), listOf("title", "type").map { data("murals")[0][it].asString })
    }

    /** No request of the board, the thread or its reply runs on the main thread. */
    @Test
    fun aThreadShowsItsResponsesAndTakesAReplyButNotABlankOne() = assertEquals(listOf<String>(), mainThreadRequests {
        // Everything the test does runs inside mainThreadRequests, so any /mural request made on
        // the main thread fails the outer assertEquals.
        openBoard()
        mural("Câmera do estacionamento").findViewById<View>(R.id.container).performClick()
        AppTest.waitUntil(60_000) { screen() is ThreadDetails && texts(R.id.responses_recycler_view, R.id.tvNotificationTitle).size == 1 }
        // The author label fills in after the responses, so it is waited for on its own.
        AppTest.waitUntil(60_000) { activity.findViewById<TextView>(R.id.tvAuthor).text == "@bruno" }
        assertEquals(activity.getString(R.string.responses) + "(1):", activity.findViewById<TextView>(R.id.responseNumber).text)
        assertEquals(listOf("@bruno"), texts(R.id.responses_recycler_view, R.id.tvAuthor))

        // A reply of only spaces counts as empty: it shows obrigatory_fields, keeps the reply box,
        // and leaves the three seeded messages.
        typeInto(R.id.responseField, "   ")
        send()
        assertEquals(activity.getString(R.string.obrigatory_fields), dialogMessage())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.responseContainer).visibility)
        assertEquals(3, data("messages").size)
        typeInto(R.id.responseField, "Já foi ajustada.")
        send()
        // A real reply adds a second response, raises the counter to 2 and clears the field.
        AppTest.waitUntil(60_000) { texts(R.id.responses_recycler_view, R.id.tvNotificationTitle).size == 2 }
        assertEquals(activity.getString(R.string.success_send_response), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.responses) + "(2):", activity.findViewById<TextView>(R.id.responseNumber).text)
        assertEquals("", activity.findViewById<EditText>(R.id.responseField).text.toString())
        val sent = data("messages").last()
        // A direct reply to the thread is stored with response_to 0, mural_id 2 and the signed-in
        // user as creator.
        assertEquals(listOf("Já foi ajustada.", "0", "2", "1"),
            listOf("message", "response_to", "mural_id", "created_by").map { sent[it].asString })
        // Leaving while a reply is being sent does not crash the app
        typeInto(R.id.responseField, "Obrigado.")
        // Sends and leaves at once; crashes must collect nothing while the request finishes.
        assertEquals(listOf<Throwable>(), crashes { send(); activity.onBackPressedDispatcher.onBackPressed(); settle() })
    })

    /** No request of the board, the message screens or the answer runs on the main thread. */
    @Test
    fun aMessageShowsItsChainAndRepliesAndTakesAnAnswer() = assertEquals(listOf<String>(), mainThreadRequests {
        openBoard()
        mural("Câmera do estacionamento").findViewById<View>(R.id.container).performClick()
        AppTest.waitUntil(60_000) { screen() is ThreadDetails && rows(R.id.responses_recycler_view).size == 1 }
        // Tapping a response's info area opens MessageDetails for that message, with the thread's
        // title in titleHistory and the message's own replies below.
        rows(R.id.responses_recycler_view)[0].findViewById<View>(R.id.info_container).performClick()
        AppTest.waitUntil(60_000) { screen() is MessageDetails && rows(R.id.responses_recycler_view).size == 1 }
        assertEquals("Confirmo, a câmera 3 está fora de foco.", activity.findViewById<TextView>(R.id.title).text)
        assertEquals("Câmera do estacionamento", activity.findViewById<TextView>(R.id.titleHistory).text)
        AppTest.waitUntil(60_000) { activity.findViewById<TextView>(R.id.tvAuthor).text == "@bruno" }
        assertEquals(listOf("Técnico agendado para sexta."), texts(R.id.responses_recycler_view, R.id.tvNotificationTitle))

        // The answer's own conversation lists the message it answers above it
        rows(R.id.responses_recycler_view)[0].findViewById<View>(R.id.info_container).performClick()
        // One level down, message 2's history lists the one message it answers.
        AppTest.waitUntil(60_000) { (screen() as? MessageDetails)?.messageDto?.id == "2" && rows(R.id.trheadHistory).size == 1 }
        assertEquals(listOf("Confirmo, a câmera 3 está fora de foco."), texts(R.id.trheadHistory, R.id.tvNotificationTitle))
        AppTest.waitUntil(60_000) { texts(R.id.responses_recycler_view, R.id.tvNotificationTitle) == listOf("Obrigado!") }

        // The last answer: its whole chain, nearest first, and no responses until one is sent
        rows(R.id.responses_recycler_view)[0].findViewById<View>(R.id.info_container).performClick()
        // Message 3 has two history entries, nearest first, and no replies, so no_messages_found
        // shows and responseNumber is hidden.
        AppTest.waitUntil(60_000) { (screen() as? MessageDetails)?.messageDto?.id == "3" && rows(R.id.trheadHistory).size == 2 &&
            activity.findViewById<View>(R.id.no_messages_found).visibility == View.VISIBLE }
        assertEquals(listOf("Técnico agendado para sexta.", "Confirmo, a câmera 3 está fora de foco."), texts(R.id.trheadHistory, R.id.tvNotificationTitle))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.responseNumber).visibility)
        typeInto(R.id.responseField, "Confirmado.")
        // Sending reveals the counter at 1. The stored answer has response_to 3, the message
        // shown, within mural 2.
        send()
        AppTest.waitUntil(60_000) { rows(R.id.responses_recycler_view).size == 1 }
        assertEquals(activity.getString(R.string.success_send_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.responseNumber).visibility)
        assertEquals(activity.getString(R.string.responses) + "(1):", activity.findViewById<TextView>(R.id.responseNumber).text)
        assertEquals(listOf("Confirmado.", "3", "2"), listOf("message", "response_to", "mural_id").map { data("messages").last()[it].asString })
        // Leaving while an answer is being sent does not crash the app
        typeInto(R.id.responseField, "Obrigado.")
        // Sends and leaves again; the answer must finish without an uncaught throwable.
        assertEquals(listOf<Throwable>(), crashes { send(); activity.onBackPressedDispatcher.onBackPressed(); settle() })
    })

    @Test
    fun aRejectedTokenWithoutRefreshTokenLogsOut() {
        signedInApp()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // With an empty refresh token and every access token cleared on Backend, the first board
        // request is rejected and cannot be renewed.
        prefs.edit().putString("rToken", "").commit()
        Backend.accessTokens.clear()
        activity.navView.menu.performIdentifierAction(R.id.nav_messages, 0)
        // The app then drops token and is_admin from preferences and starts MainActivity again.
        AppTest.waitUntil(60_000) { !prefs.contains("token") && shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(prefs.contains("is_admin"))
    }
}
