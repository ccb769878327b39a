/*
 * Base of every screen. Each instance owns its own RealmManager, IdManager and BillingManager,
 * plus a SharedPreferencesManager built on first use. Subclasses call initialize right after
 * setContentView, so Prefix.displaySize is filled before any view is sized from it. The class also
 * shares the navigation helper and the sub menu date check.
 */
package jp.co.jalralio.getsugakukaori.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import jp.co.jalralio.getsugakukaori.Prefix
import jp.co.jalralio.getsugakukaori.model.IdManager
import jp.co.jalralio.getsugakukaori.model.RealmManager
import jp.co.jalralio.getsugakukaori.model.SharedPreferencesManager
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The base of the app's screens.
 */
open class CustomActivity : Activity() {
    val realmManager: RealmManager = RealmManager()
    /**
     * Lazy because the preferences need the activity's context, which is attached only after
     * construction; the first read must come in or after onCreate.
     */
    val spm: SharedPreferencesManager by lazy { SharedPreferencesManager(this) }
    val idManager: IdManager = IdManager()
    val billingManager: BillingManager = BillingManager()
    val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
    val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /** Hides the spinner and keeps the screen size in Prefix.displaySize. */
    fun initialize(progressBar: ProgressBar) {
        progressBar.visibility = View.INVISIBLE
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getSize(Prefix.displaySize)
    }

    /** Opens the next screen; clear starts a new task without the screens behind. */
    fun presentNextActivity(activity: Activity, intent: Intent, clear: Boolean, direction: String) {
        // With clear, the started screen becomes the only one in its task.
        if (clear) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        // Only "right" changes the animation, sliding the new screen in from the left; any other
        // direction keeps the default transition.
        if (direction == "right") activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    /** Days from today until the sub menu's openedAt date (yyyy-MM-dd); 0 or less once it is open. */
    fun getSubMenuOpenedAtDifferenceDays(openedAt: String): Int =
            ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(openedAt)).toInt()
}
