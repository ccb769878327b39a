/*
 * Robolectric tests for the path from the result screen's recommendations to the pre-result screen
 * and on to the result, using real HTTP fetches to Prefix.contentsServerUrl. Each test starts from
 * TestSupport.reset and waits with await for the asynchronous callbacks. It then checks both which
 * activity started and the Realm rows the flow saved. The tests cover a successful recommendation
 * tap, a refused connection, the trial button, and results that differ by birthday.
 */
package jp.co.jalralio.getsugakukaori

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import io.realm.Realm
import jp.co.jalralio.getsugakukaori.TestSupport.await
import jp.co.jalralio.getsugakukaori.TestSupport.openResult
import jp.co.jalralio.getsugakukaori.TestSupport.startedActivity
import jp.co.jalralio.getsugakukaori.TestSupport.texts
import jp.co.jalralio.getsugakukaori.activity.PreResultActivity
import jp.co.jalralio.getsugakukaori.activity.ResultActivity
import jp.co.jalralio.getsugakukaori.commons.CommonMethods
import jp.co.jalralio.getsugakukaori.model.RealmManager
import jp.co.jalralio.getsugakukaori.model.realm.PreResultParams
import jp.co.jalralio.getsugakukaori.model.realm.ResultSubMenuParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RecommendPreResultTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun recommendationTapSavesItsPreResultAndOpensIt() {
        TestSupport.saveProfile()
        TestSupport.fetch("JF001100")
        TestSupport.fetch("JF000100")
        val activity = openResult("JF001000", "TopActivity")
        // Deleting JF001100's pre-result rows after the result opens means the later count of 4
        // proves the tap fetched them again.
        Realm.getDefaultInstance().where(PreResultParams::class.java).equalTo("itemcd", "JF001100").findAll().deleteAllFromRealm()
        val recommends = activity.findViewById<LinearLayout>(R.id.recommendLinearLayout)
        // three titles; previews (row 1) after the first two
        assertEquals(5, recommends.childCount)
        assertEquals(listOf("仕事運", "努力が..."), texts(recommends.getChildAt(1)))
        // Tapping the first recommended title starts the fetch; the next screen opens only after
        // it succeeds.
        recommends.getChildAt(0).performClick()
        await { startedActivity(activity) == ".activity.PreResultActivity" }
        val realmManager = RealmManager()
        // The tap saved "ResultRecommend" as the screen it came from and the recommended item as
        // the selection.
        assertEquals("ResultRecommend", realmManager.getSelectedData().beforeViewName)
        assertEquals("JF001100", realmManager.getSelectedData().itemcd)
        assertEquals(4, realmManager.getPreResult("JF001100").size)
        // The spinner is hidden again once the new screen has been started.
        assertEquals(View.INVISIBLE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)

        // a recommended item with one sub menu row gets no preview
        Realm.getDefaultInstance().where(ResultSubMenuParams::class.java).equalTo("itemcd", "JF000100").equalTo("id", 1).findAll().deleteAllFromRealm()
        // Restoring the original selection lets a fresh ResultActivity reread the trimmed rows:
        // with JF000100 down to one sub menu, only one preview remains, giving 4 children.
        realmManager.saveSelectedData("KAO", "JF001000", "TopActivity", -1)
        val again = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        assertEquals(4, again.findViewById<LinearLayout>(R.id.recommendLinearLayout).childCount)
    }

    @Test
    fun recommendationTapWithTheServerDownOpensNothing() {
        val activity = openResult("JF001000", "TopActivity")
        // ServerSocket(0) takes a free port and use closes it right away, so nothing listens there
        // and the fetch fails with a refused connection.
        Prefix.contentsServerUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        activity.findViewById<LinearLayout>(R.id.recommendLinearLayout).getChildAt(0).performClick()
        // The failure path is awaited through the spinner going invisible, after which no activity
        // has started and no pre-result rows were stored.
        await { activity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.INVISIBLE }
        assertNull(startedActivity(activity))
        assertEquals(0, RealmManager().getPreResult("JF001100").size)
    }

    @Test
    fun preResultShowsTitlesAndOpensTheTrial() {
        TestSupport.saveProfile()
        TestSupport.fetch("JF001000")
        // Gives PreResultActivity the item it reads in onCreate; without this row
        // getSelectedData's !! would throw.
        RealmManager().saveSelectedData("KAO", "JF001000", "ResultRecommend", -1)
        val activity = Robolectric.buildActivity(PreResultActivity::class.java).setup().get()
        // The title bar holds only the menu title's text.
        assertEquals(listOf("運命の人との出会い"), texts(activity.findViewById(R.id.titleRelativeLayout)))
        // One row per stored pre-result, in the order they were saved.
        assertEquals(listOf("出会いの時期", "出会いの場所", "その人の特徴", "二人の関係", "結ばれるために"), texts(activity.findViewById(R.id.subMenuLinearLayout)))
        activity.findViewById<Button>(R.id.seeResultButton).performClick()
        await { startedActivity(activity) == ".activity.ResultActivity" }
        // The trial button saved "PreResultPartly" before starting the result screen.
        assertEquals("PreResultPartly", RealmManager().getSelectedData().beforeViewName)
        val result = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // Index 1 is the first sub menu's body, which follows its title.
        assertEquals("運命の人とは...", texts(result.findViewById<LinearLayout>(R.id.subMenuLinearLayout).getChildAt(0))[1])
    }

    @Test
    fun resultIsFetchedForTheProfilesBirthdays() {
        val realmManager = RealmManager()
        var done = false
        // Each triple is a birthday, then the card ids and the motif the server should return for
        // it.
        for ((birthday, cards, motif) in listOf(Triple("19900102", listOf("2", "3"), "2_2"), Triple("19900103", listOf("3", "1"), "3_2"))) {
            // A new profile each pass makes getLastProfile return it. The differing cards on the
            // second pass show that the birthday reaches the request.
            realmManager.saveProfile("月野 花子", birthday, "女性", "", "", "")
            CommonMethods.saveResult(realmManager, "JF000100", realmManager.getLastProfile(), { done = true }, {})
            await { done }
            // Reset so the second await waits for its own fetch instead of passing at once.
            done = false
            // saveResult replaced the item's rows, so only this birthday's cards remain.
            assertEquals(cards, realmManager.getResultSubMenu("JF000100").map { it.cardId })
            assertEquals(motif, realmManager.getResultImage("JF000100")[0].motifDataMe)
        }
    }
}
