/*
 * saveContentsList, savePreResult and saveResult each build a path on the content server and hand
 * it to fetch, which reads the body off the main thread. The body then comes back on the main
 * thread, where it is parsed as JSON, stored through RealmManager, and followed by success. An
 * IOException calls failure instead. Callers chain these calls through the callbacks, and nothing
 * here blocks the UI thread.
 */
package jp.co.jalralio.getsugakukaori.commons

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import jp.co.jalralio.getsugakukaori.Prefix
import jp.co.jalralio.getsugakukaori.model.RealmManager
import jp.co.jalralio.getsugakukaori.model.SharedPreferencesManager
import jp.co.jalralio.getsugakukaori.model.realm.ProfileParams
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URL

object CommonMethods {

    /**
     * RegisterActivity stores empty strings when there is no partner, and a birthday may also be
     * null; either way the partner counts as not entered.
     */
    fun isInputtedTargetProfile(profileParams: ProfileParams): Boolean =
            profileParams.targetFullName != "" && !profileParams.targetBirthday.isNullOrEmpty()

    fun isMonthlyContracted(spm: SharedPreferencesManager): Boolean = spm.monthlyContractFlag

    fun delayProcess(delayMillis: Long, process: () -> Unit) {
        // Always runs process on the main thread after the delay, even when called from another
        // thread.
        Handler(Looper.getMainLooper()).postDelayed(process, delayMillis)
    }

    fun saveContentsList(realmManager: RealmManager, success: () -> Unit, failure: () -> Unit) =
            fetch("contents", { realmManager.saveContentsInfo(JSONArray(it)); success() }, failure)

    fun savePreResult(realmManager: RealmManager, spm: SharedPreferencesManager, appCode: String, itemcd: String, success: () -> Unit, failure: () -> Unit) =
            fetch("preResult?appCode=$appCode&itemcd=$itemcd", { realmManager.savePreResult(itemcd, JSONArray(it)); success() }, failure)

    /** Fetches and saves the item's result for the profile's birthdays. */
    fun saveResult(realmManager: RealmManager, itemcd: String, profileParams: ProfileParams, success: () -> Unit, failure: () -> Unit) =
            fetch("result?appCode=KAO&itemcd=$itemcd&birthday=${profileParams.birthday}&targetBirthday=${profileParams.targetBirthday ?: ""}",
                    { realmManager.saveResult(itemcd, JSONObject(it)); success() }, failure)

    /** Reads the content server off the main thread; the answer or the failure comes back on it. */
    private fun fetch(path: String, success: (String) -> Unit, failure: () -> Unit) {
        // Bound to the main looper so callbacks run on the UI thread, where the views live and
        // where the callers' Realm instances were opened.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            // The whole body is read as text. Any IOException, such as a refused connection,
            // becomes null and so leads to failure.
            val body: String? = try { URL("${Prefix.contentsServerUrl}/$path").readText() } catch (e: IOException) { null }
            handler.post { if (body == null) failure() else success(body) }
        }.start()
    }
}

/**
 * Gives the value when the condition holds and null otherwise, for use with ?:; for example,
 * then(false, 1) ?: 0 gives 0.
 */
fun <T> then(condition: Boolean, value: T): T? = if (condition) value else null

fun getColor(context: Context, id: Int): Int = context.getColor(id)

/**
 * The positive button runs the action after the user taps it; an empty message string is passed
 * through as is.
 */
fun showAlertDialog(activity: Activity, title: String, message: String, buttonText: String, action: () -> Unit) {
    AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText) { _, _ -> action() }
            .show()
}
