/*
 * Shared helpers for the Robolectric tests. reset starts the local content server once and empties
 * the in-memory store. The save and fetch helpers fill the store the way the app does, and await
 * pumps the main looper until asynchronous answers land. The view helpers walk view trees to read
 * texts, find views by type and name the images they show.
 */
package jp.co.jalralio.getsugakukaori

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import contentserver.ContentServer
import io.realm.Realm
import jp.co.jalralio.getsugakukaori.activity.ResultActivity
import jp.co.jalralio.getsugakukaori.commons.CommonMethods
import jp.co.jalralio.getsugakukaori.model.RealmManager
import jp.co.jalralio.getsugakukaori.model.SharedPreferencesManager
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object TestSupport {
    /**
     * Lazy, so the server starts on the first reset and that one instance serves every later test
     * in the JVM.
     */
    private val serverUrl: String by lazy { ContentServer.start() }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** An empty store and the app pointed at the content server stand-in. */
    fun reset() {
        Prefix.contentsServerUrl = serverUrl
        Realm.getDefaultInstance().deleteAll()
    }

    fun preferences(key: String, value: Any) {
        val editor = context.getSharedPreferences("KAO", Context.MODE_PRIVATE).edit()
        // Booleans are stored as booleans and every other value as its toString text.
        if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
        editor.commit()
    }

    /** Runs the main looper until the condition holds (the server's answers come back on it). */
    fun await(condition: () -> Boolean) {
        // Runs at most 500 rounds of idling plus a 10 ms sleep, about five seconds in all; the
        // last check after the loop turns a timeout into a failed assertion.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    fun saveProfile(partner: Boolean = false) = RealmManager().saveProfile("月野 花子", "19900102", "女性",
            if (partner) "星野 太郎" else "", if (partner) "19880315" else "", if (partner) "男性" else "")

    /** Saves the contents list and the item's pre-result and result for the last profile, as the app fetches them. */
    fun fetch(itemcd: String) {
        val realmManager = RealmManager()
        var done = 0
        // Each success callback bumps done, while the error callbacks do nothing, so a failed
        // fetch shows up as await timing out.
        CommonMethods.saveContentsList(realmManager, { done++ }, {})
        CommonMethods.savePreResult(realmManager, SharedPreferencesManager(context), "KAO", itemcd, { done++ }, {})
        CommonMethods.saveResult(realmManager, itemcd, realmManager.getLastProfile(), { done++ }, {})
        await { done == 3 }
    }

    /** A profile, the item's data and the selection saved, then the result screen opened. */
    fun openResult(itemcd: String, viewName: String, partner: Boolean = false): ResultActivity {
        saveProfile(partner)
        fetch(itemcd)
        RealmManager().saveSelectedData("KAO", itemcd, viewName, -1)
        return Robolectric.buildActivity(ResultActivity::class.java).setup().get()
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun <V : View> views(view: View, type: Class<V>): List<V> = when {
        // A matching view is returned without searching its own children.
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The drawable name an image shows. */
    fun imageName(imageView: ImageView): String = context.resources.getResourceEntryName(shadowOf(imageView.drawable).createdFromResId)

    /**
     * Gives null when nothing was started. Each call takes the intent off the queue, so a second
     * call sees the next one.
     */
    fun startedActivity(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.shortClassName
}
