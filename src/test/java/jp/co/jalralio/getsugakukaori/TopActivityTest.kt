/*
 * Robolectric tests of the top screen and of registration. They cover the first launch with no
 * profile, registering with and without a partner, rejecting bad input, and the two fortune menus.
 * The fortune path runs through alert dialogs read with ShadowAlertDialog and through intents read
 * off the activity's queue. The main looper is idled or advanced by fixed durations so that the
 * delayed move to the result screen can be timed. Each test begins from a store emptied by reset.
 */
package jp.co.jalralio.getsugakukaori

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import jp.co.jalralio.getsugakukaori.TestSupport.await
import jp.co.jalralio.getsugakukaori.TestSupport.startedActivity
import jp.co.jalralio.getsugakukaori.activity.RegisterActivity
import jp.co.jalralio.getsugakukaori.activity.TopActivity
import jp.co.jalralio.getsugakukaori.model.RealmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TopActivityTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun openTop(tapTarget: Int): TopActivity {
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        // Waits until the server's answers have wired the tap target's click listener, since an
        // earlier tap would do nothing.
        await { shadowOf(top.findViewById<View>(tapTarget)).onClickListener != null }
        return top
    }

    private fun latestAlertTitle(): String = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    private fun choose(top: TopActivity, menuButton: Int, index: Int) {
        top.findViewById<Button>(menuButton).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        // The menu button keeps the picked index as its tag.
        assertEquals(index, top.findViewById<Button>(menuButton).tag)
    }

    /** No menu → alert; the two-person menu without a partner → alert whose OK registers; the one-person menu → its result after the delay. */
    private fun fortune(menuButton: Int, tapTarget: Int, delayMillis: Long, twoPersonTitle: String, itemcd: String) {
        // The profile has no partner, so the two-person menu at index 1 must stop at the
        // missing-profile alert.
        TestSupport.saveProfile()
        val top = openTop(tapTarget)
        top.findViewById<View>(tapTarget).performClick()
        assertEquals("占う項目を選択してください。", latestAlertTitle())

        choose(top, menuButton, 1)
        assertEquals(twoPersonTitle, top.findViewById<Button>(menuButton).text.toString())
        top.findViewById<View>(tapTarget).performClick()
        assertEquals("プロフィール情報が不足しています。", latestAlertTitle())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the start of registration run before the queued intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(".activity.RegisterActivity", startedActivity(top))

        // back from registration to the same top screen
        choose(top, menuButton, 0)
        top.findViewById<View>(tapTarget).performClick()
        // Stops 100 ms short of the delay: for tarot the clock reaches 6700 ms, and no screen may
        // have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMillis - 100))
        assertNull(startedActivity(top))
        // starting the light's animators moves Robolectric's clock on by a frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Polls with await rather than a single idle; afterwards the store must hold the chosen
        // item, the top screen as the previous view, and two sub menus and two pre-results.
        await { startedActivity(top) == ".activity.ResultActivity" }
        val realmManager = RealmManager()
        assertEquals(itemcd, realmManager.getSelectedData().itemcd)
        assertEquals("TopActivity", realmManager.getSelectedData().beforeViewName)
        assertEquals(2, realmManager.getResultSubMenu(itemcd).size)
        assertEquals(2, realmManager.getPreResult(itemcd).size)
    }

    @Test
    fun tarotOpensTheChosenMenusResult() = fortune(R.id.topTarotSelectedMenu, R.id.topTarotAnimationBackground, 6800, "タロットで見る二人の相性", "JF000100")

    @Test
    fun seeThroughOpensTheChosenMenusResult() = fortune(R.id.seeThroughSelectedMenu, R.id.topSeeThroughHand, 6500, "透視で見るあの人の心", "JF009200")

    @Test
    fun newUserIsSentToRegistration() {
        val top = Robolectric.buildActivity(TopActivity::class.java).setup().get()
        // The store was emptied by reset, so there is no profile: the top screen sends the user to
        // registration and finishes itself.
        assertEquals(".activity.RegisterActivity", startedActivity(top))
        assertTrue(top.isFinishing)
    }

    private fun register(vararg fields: Pair<Int, String>): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Fields that are not named keep whatever the layout gives them.
        for ((id, text) in fields) activity.findViewById<EditText>(id).setText(text)
        activity.findViewById<Button>(R.id.registerButton).performClick()
        return activity
    }

    @Test
    fun registrationSavesTheProfileAndOpensTop() {
        var activity = register(R.id.fullName to "月野 花子", R.id.birthday to "19900102")
        assertEquals(".activity.TopActivity", startedActivity(activity))
        activity = register(R.id.fullName to "月野 花子", R.id.birthday to "19900102", R.id.targetFullName to "星野 太郎", R.id.targetBirthday to "19880315")
        assertEquals(".activity.TopActivity", startedActivity(activity))
        val profiles = RealmManager().getProfile()
        // Profiles come back in save order: the first has blank partner fields, the second has the
        // partner that was entered.
        assertEquals(listOf("" to "", "星野 太郎" to "19880315"), profiles.map { it.targetFullName to it.targetBirthday })
        assertEquals(listOf("19900102", "19900102"), profiles.map { it.birthday })
        assertEquals("男性", profiles[1].targetGender)
    }

    @Test
    fun registrationRejectsAnEmptyNameOrAMalformedBirthday() {
        // Five bad inputs in turn: an empty name, a seven-digit birthday, 30 February, a partner
        // birthday without a name, and a partner name without a birthday.
        for (fields in listOf(
                arrayOf(R.id.fullName to "", R.id.birthday to "19900102"),
                arrayOf(R.id.fullName to "月野 花子", R.id.birthday to "1990012"),
                arrayOf(R.id.fullName to "月野 花子", R.id.birthday to "19900230"),
                arrayOf(R.id.fullName to "月野 花子", R.id.birthday to "19900102", R.id.targetBirthday to "19880315"),
                arrayOf(R.id.fullName to "月野 花子", R.id.birthday to "19900102", R.id.targetFullName to "星野 太郎"))) {
            val activity = register(*fields)
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
            assertNull(startedActivity(activity))
        }
        // None of the five attempts may have saved a profile.
        assertEquals(0, RealmManager().getProfile().size)
    }
}
