/*
 * Launch screen. With no stored profile it hands over to RegisterActivity and stops. Otherwise it
 * downloads the contents list, and only after that save succeeds does it wire the two menu buttons
 * and run the see-through and tarot setup actions, since the button dialogs read titles from the
 * stored contents. sendResult chains a pre-result fetch, then a result fetch, before opening
 * ResultActivity.
 */
package jp.co.jalralio.getsugakukaori.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import io.realm.RealmResults
import jp.co.jalralio.getsugakukaori.Prefix
import jp.co.jalralio.getsugakukaori.R
import jp.co.jalralio.getsugakukaori.commons.CommonMethods
import jp.co.jalralio.getsugakukaori.model.realm.ProfileParams
import kotlin.jvm.internal.Ref

/**
 * The launcher: the see-through hand and the tarot, each with a button to choose its menu.
 */
class TopActivity : CustomActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val profileDatas: RealmResults<ProfileParams> = realmManager.getProfile()
        // A new user registers a profile first.
        if (profileDatas.isEmpty()) {
            // Clear makes registration the only screen. The return skips setContentView, so none
            // of this layout is built.
            presentNextActivity(this, Intent(this, RegisterActivity::class.java), true, "right")
            finish()
            return
        }
        setContentView(R.layout.activity_top)
        initialize(findViewById(R.id.progressBar))

        // The failure callback does nothing, so with the server unreachable no button or action is
        // wired on this screen.
        CommonMethods.saveContentsList(realmManager, {
            setupMenuButton(R.id.seeThroughSelectedMenu, Prefix.seeThroughRecommendItemcd)
            setupMenuButton(R.id.topTarotSelectedMenu, Prefix.tarotRecommendItemcds)
            SeeThroughSetupAction(this, Ref.BooleanRef(), profileDatas)()
            TarotSetupAction(this, profileDatas)()
        }, {})
    }

    /** The button lists the menus' titles; the chosen one becomes its text and its index its tag. */
    private fun setupMenuButton(buttonId: Int, itemcds: List<String>) {
        val button = findViewById<Button>(buttonId)
        button.setOnClickListener {
            // Titles are looked up at tap time, and each item code must exist in the stored
            // contents or getContentsInfo's !! throws.
            val titles = itemcds.map { realmManager.getContentsInfo("KAO", it).title }.toTypedArray()
            AlertDialog.Builder(this).setItems(titles) { _, which ->
                button.text = titles[which]
                // The tag is the index into the given list. For example, choosing the second tarot
                // entry shows its title and sets tag 1, which stands for "JF000200".
                button.tag = which
            }.show()
        }
    }

    /** Fetches the item's pre-result and its result for the last profile, then opens the result. */
    fun sendResult(itemcd: String, profileDatas: RealmResults<ProfileParams>, viewName: String) {
        CommonMethods.savePreResult(realmManager, spm, "KAO", itemcd, {
            // last() is the most recently stored profile, the same record
            // RealmManager.getLastProfile returns.
            CommonMethods.saveResult(realmManager, itemcd, profileDatas.last(), {
                // Saved only after both fetches succeed. A failure at either step is dropped
                // silently and no screen opens.
                realmManager.saveSelectedData("KAO", itemcd, viewName, -1)
                presentNextActivity(this, Intent(this, ResultActivity::class.java), false, "right")
            }, {})
        }, {})
    }
}
