/*
 * Reads the saved selection to learn the item, then draws its title bar and one white text row for
 * each stored pre-result. The button fetches the result for the latest profile. On success it
 * saves "PreResultPartly" as the screen it came from and opens ResultActivity. The spinner's
 * visibility also works as a busy flag, so taps are ignored while a fetch is in flight.
 */
package jp.co.jalralio.getsugakukaori.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import jp.co.jalralio.getsugakukaori.Prefix
import jp.co.jalralio.getsugakukaori.R
import jp.co.jalralio.getsugakukaori.commons.CommonMethods
import jp.co.jalralio.getsugakukaori.make.classes.makeMenuTitle

/**
 * The selected item's menu title and sub menu titles, with a button to see its result as a trial.
 */
class PreResultActivity : CustomActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_result)
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        // Must run before makeMenuTitle, which takes its width from Prefix.displaySize.x.
        initialize(progressBar)

        // getSelectedData uses !!, so a SelectedDataParams row must already be saved before this
        // screen starts.
        val itemcd: String = realmManager.getSelectedData().itemcd
        // Also needs the contents list to hold this item under "KAO"; otherwise getContentsInfo's
        // !! throws.
        val contentsInfoParams = realmManager.getContentsInfo("KAO", itemcd)
        findViewById<RelativeLayout>(R.id.titleRelativeLayout).addView(makeMenuTitle(spm, this, idManager, contentsInfoParams, Prefix.displaySize.x, true, true, true, 0, 0) {})

        for (preResultParams in realmManager.getPreResult(itemcd)) {
            val subMenuTitle = TextView(this)
            // The server marks line breaks as "<br>"; they become real newlines, so one title can
            // span several lines.
            subMenuTitle.text = preResultParams.subMenuTitle.replace("<br>", "\n")
            subMenuTitle.textSize = 17f
            subMenuTitle.setTextColor(Color.WHITE)
            subMenuTitle.setPadding(30, 20, 30, 20)
            findViewById<LinearLayout>(R.id.subMenuLinearLayout).addView(subMenuTitle)
        }

        findViewById<Button>(R.id.seeResultButton).setOnClickListener {
            // While the spinner shows, a request is running and the tap does nothing; this
            // prevents duplicate fetches and duplicate screens.
            if (progressBar.visibility != View.VISIBLE) {
                progressBar.visibility = View.VISIBLE
                CommonMethods.saveResult(realmManager, itemcd, realmManager.getLastProfile(), {
                    // Saved before the next screen starts, so it reads this item and
                    // "PreResultPartly"; -1 selects no history entry, matching the field's
                    // default.
                    realmManager.saveSelectedData("KAO", itemcd, "PreResultPartly", -1)
                    presentNextActivity(this, Intent(this, ResultActivity::class.java), false, "right")
                    progressBar.visibility = View.INVISIBLE
                }, {
                    // On failure only the spinner is hidden: nothing is saved and no screen opens,
                    // so the user can tap again.
                    progressBar.visibility = View.INVISIBLE
                })
            }
        }
    }
}
