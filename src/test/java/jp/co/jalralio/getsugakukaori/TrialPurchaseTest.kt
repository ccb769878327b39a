/*
 * Robolectric tests of the paid parts of the result screen. They cover a partly free pre-result
 * with mosaics and prices, an unpaid purchase, a member purchase that unlocks the reopened screen,
 * and sub menus locked by membership or by open date. Each test opens the screen through
 * openResult, which saves a profile, fetches the item from the local server and stores the
 * selection. AppStore answers every purchase unpaid unless a test marks that product paid.
 */
package jp.co.jalralio.getsugakukaori

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import appstore.AppStore
import jp.co.jalralio.getsugakukaori.TestSupport.imageName
import jp.co.jalralio.getsugakukaori.TestSupport.openResult
import jp.co.jalralio.getsugakukaori.TestSupport.startedActivity
import jp.co.jalralio.getsugakukaori.TestSupport.texts
import jp.co.jalralio.getsugakukaori.TestSupport.views
import jp.co.jalralio.getsugakukaori.activity.ResultActivity
import jp.co.jalralio.getsugakukaori.model.RealmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrialPurchaseTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun subMenuTexts(activity: ResultActivity): List<List<String>> =
            activity.findViewById<LinearLayout>(R.id.subMenuLinearLayout).let { layout -> (0 until layout.childCount).map { texts(layout.getChildAt(it)) } }

    @Test
    fun trialShowsFreePartMosaicAndPrice() {
        val activity = openResult("JF001000", "PreResultPartly")
        val price = "通常価格 : ¥500　会員価格 : ¥300"
        assertEquals(listOf(
                listOf("出会いの時期", "運命の人とは...", price),
                listOf("出会いの場所", "012...", price),
                listOf("その人の特徴", "穏やか...", price),
                listOf("二人の関係", "友人か...", price),
                listOf("結ばれるために", "", price)), subMenuTexts(activity))
        val images = views(activity.findViewById(R.id.subMenuLinearLayout), ImageView::class.java).map { imageName(it) }
        // Each of the five rows shows one image of each mosaic drawable.
        assertEquals(5, images.count { it == "mosaic4" })
        assertEquals(5, images.count { it == "mosaic" })
        // titles of the three recommendations, no previews
        assertEquals(3, activity.findViewById<LinearLayout>(R.id.recommendLinearLayout).childCount)
    }

    /**
     * Taps the first image button under the sub menu layout, which is the one in the first row.
     */
    private fun seeNext(activity: ResultActivity) =
            views(activity.findViewById(R.id.subMenuLinearLayout), ImageButton::class.java).first().performClick()

    @Test
    fun unpaidPurchaseClearsSpinnerAndStoresNothing() {
        val activity = openResult("JF001000", "PreResultPartly")
        seeNext(activity)
        // AppStore answers this purchase unpaid, so the spinner must be hidden again, with no
        // history saved and no screen started, even though the selection is already marked
        // ResultToResult.
        assertEquals(View.INVISIBLE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertEquals("ResultToResult", RealmManager().getSelectedData().beforeViewName)
        assertFalse(RealmManager().getAppraisalHistoryFound("KAO", "JF001000", 1))
        assertNull(startedActivity(activity))
    }

    @Test
    fun memberPaysMemberPriceAndTheReopenedScreenIsUnlocked() {
        TestSupport.preferences("monthlyContractFlag", true)
        // Marks the member product paid; with the monthly contract flag set, the purchase must
        // succeed under this id and store history for index 1.
        AppStore.markPaid("member.jf001000")
        val activity = openResult("JF001000", "PreResultPartly")
        seeNext(activity)
        assertTrue(RealmManager().getAppraisalHistoryFound("KAO", "JF001000", 1))
        assertEquals(".activity.ResultActivity", startedActivity(activity))
        // A fresh activity reads the saved selection and the new history, so the first and fifth
        // rows show their full bodies.
        val reopened = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        assertEquals(listOf("出会いの時期", "運命の人とは秋の終わりに出会います。"), subMenuTexts(reopened)[0])
        assertEquals(listOf("結ばれるために", "自分の気持ちを素直に伝えましょう。"), subMenuTexts(reopened)[4])
    }

    @Test
    fun hotMenusLockUntilOpenAndForNonMembers() {
        var activity = openResult("JF001100", "TopActivity")
        // Row 0 is open and row 1 is for members only; rows 2 and 3 open in three and five days,
        // and each locked row shows its price.
        assertEquals(listOf(
                listOf("今月の運気", "今月は整える月です。"),
                listOf("仕事運", "月額会員登録で閲覧可能", "", "¥500"),
                listOf("恋愛運", "3日後公開", "", "¥500"),
                listOf("金運", "5日後公開", "", "¥500")), subMenuTexts(activity))

        TestSupport.preferences("monthlyContractFlag", true)
        activity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // Membership unlocks row 1 but not the date-locked row 2.
        assertEquals(listOf("仕事運", "努力が認められます。"), subMenuTexts(activity)[1])
        assertEquals(listOf("恋愛運", "3日後公開", "", "¥500"), subMenuTexts(activity)[2])

        // Once appraisal history is saved for this item and index 1, the reopened screen must show
        // the body of row 3.
        RealmManager().saveAppraisalHistory("KAO", "JF001100", 1)
        activity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        assertEquals(listOf("金運", "無駄遣いに注意しましょう。"), subMenuTexts(activity)[3])
    }
}
