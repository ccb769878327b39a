/*
 * Robolectric tests of ResultActivity driven by stored data. SelectedDataParams picks the item,
 * the previous view name and an optional history index, while the profile, result and contents
 * rows decide what is drawn. Most tests open a result through TestSupport.openResult, then change
 * Realm rows or preferences and build a fresh ResultActivity to see the screen read them again.
 * They cover the title, profile and motif drawing, branching by item code and partner, the history
 * entry's profile, the bottom ad rules, and back navigation.
 */
package jp.co.jalralio.getsugakukaori

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.jalralio.getsugakukaori.TestSupport.imageName
import jp.co.jalralio.getsugakukaori.TestSupport.openResult
import jp.co.jalralio.getsugakukaori.TestSupport.startedActivity
import jp.co.jalralio.getsugakukaori.TestSupport.texts
import jp.co.jalralio.getsugakukaori.activity.ResultActivity
import jp.co.jalralio.getsugakukaori.model.RealmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun resultShowsTitleProfileMotifsAndSubMenus() {
        var activity = openResult("JF000100", "TopActivity")
        // The title bar shows only the menu title's text.
        assertEquals(listOf("タロットが告げるあなたの運命"), texts(activity.findViewById(R.id.titleRelativeLayout)))
        assertEquals("月野 花子", activity.findViewById<TextView>(R.id.fullName).text.toString())
        // The stored 19900102 is shown as a formatted date with year, month and day.
        assertEquals("1990年01月02日", activity.findViewById<TextView>(R.id.birthday).text.toString())
        assertEquals("女性", activity.findViewById<TextView>(R.id.gender).text.toString())
        // 19900102: digit sum 22, motifs "2_2", cards 2 and 3
        assertEquals("res_type10_102", imageName(activity.findViewById<ImageView>(R.id.motif1_1)))
        assertEquals("res_type10_202", imageName(activity.findViewById<ImageView>(R.id.motif1_5)))
        val subMenus = activity.findViewById<LinearLayout>(R.id.subMenuLinearLayout)
        // Two result sub menus give two children, and each child's texts are its title followed by
        // its body.
        assertEquals(2, subMenus.childCount)
        assertEquals(listOf("あなたの本質", "あなたは穏やかな心の持ち主です。\n周りの人を自然に癒やします。"), texts(subMenus.getChildAt(0)))
        assertEquals(listOf("これからの運勢", "小さな幸運が重なり、春には大きな転機が訪れます。"), texts(subMenus.getChildAt(1)))

        // no stored result image rows: no motifs, the sub menus still shown
        RealmManager().getResultImage("JF000100").deleteAllFromRealm()
        // A fresh activity reads Realm again, so the deleted image rows take effect here.
        activity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        assertNull(activity.findViewById<ImageView>(R.id.motif1_1).drawable)
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.subMenuLinearLayout).childCount)
    }

    @Test
    fun motifBranchByItemCodeAndByPerson() {
        // 19900102 draws card 2 first; the partner's 19880315 has the motifs "3_3"
        var activity = openResult("JF009200", "TopActivity")
        // With a single person's item, the partner's profile block is absent from the layout
        // entirely, not just hidden.
        assertEquals("res_type10_92102", imageName(activity.findViewById(R.id.motif1_101)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.motif_title_102).visibility)
        assertNull(activity.findViewById(R.id.profileTargetLinearLayout))

        TestSupport.reset()
        // With a partner, this item draws the partner's motifs and shows the partner's name.
        activity = openResult("JF009500", "TopActivity", partner = true)
        assertEquals("res_type20_95102", imageName(activity.findViewById(R.id.motif2_201)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.motif_title_4).visibility)
        assertEquals("星野 太郎", activity.findViewById<TextView>(R.id.targetFullName).text.toString())

        TestSupport.reset()
        activity = openResult("JF000200", "TopActivity", partner = true)
        // This item draws motifs for both persons at once, the user's and the partner's.
        assertEquals("res_type10_102", imageName(activity.findViewById(R.id.motif1_1)))
        assertEquals("res_type20_103", imageName(activity.findViewById(R.id.motif2_1)))
        assertEquals("res_type20_203", imageName(activity.findViewById(R.id.motif2_6)))
        assertEquals("1988年03月15日", activity.findViewById<TextView>(R.id.targetBirthday).text.toString())
        // Some motif titles stay hidden even when both persons are drawn.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.motif_title_5).visibility)

        TestSupport.reset()
        activity = openResult("JF007000", "TopActivity", partner = true)
        // For this item, neither profile block exists and no motif is drawn, even with a partner.
        assertNull(activity.findViewById(R.id.profileMeLinearLayout))
        assertNull(activity.findViewById(R.id.profileTargetLinearLayout))
        assertNull(activity.findViewById<ImageView>(R.id.motif1_1).drawable)

        // a card id on an item with no motif: the body still below the title
        RealmManager().getResultSubMenu("JF007000").forEach { it.cardId = "1" }
        // A rebuilt screen reads the changed card ids.
        activity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        val subMenu = (activity.findViewById<LinearLayout>(R.id.subMenuLinearLayout).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val body = subMenu.getChildAt(subMenu.childCount - 1)
        // Taking the last child as the body and the first as the title, the body must begin at or
        // below the title's bottom.
        assertTrue(body.top >= subMenu.getChildAt(0).bottom)
    }

    @Test
    fun historyIndexShowsThatEntrysProfile() {
        TestSupport.saveProfile()
        val realmManager = RealmManager()
        realmManager.saveAppraisalHistory("KAO", "JF000100", 1)
        realmManager.saveProfile("星野 太郎", "19880315", "男性", "", "", "")
        TestSupport.fetch("JF000100")
        // Index 0 selects the only history row, whose profileId 1 points to the first profile.
        realmManager.saveSelectedData("KAO", "JF000100", "MenuList", 0)
        val activity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // The screen shows the history entry's profile, not 星野 太郎, who is now the last profile.
        assertEquals("月野 花子", activity.findViewById<TextView>(R.id.fullName).text.toString())
    }

    @Test
    fun bottomAdShownForFreeOrTrialItemsWhileTheFlagIsOn() {
        var activity = openResult("JF000100", "TopActivity")
        val ad = activity.findViewById<WebView>(R.id.advertising3)
        val width = activity.resources.displayMetrics.widthPixels
        // The ad's height is the screen width times 96 / 640; for example, a 1080-pixel-wide
        // screen gives 162.
        assertEquals(width * 96 / 640, ad.layoutParams.height)
        // The bottom margin view takes the same height as the ad.
        assertEquals(ad.layoutParams.height, activity.findViewById<View>(R.id.bottomMarginView).layoutParams.height)
        assertEquals(Prefix.advertisingUrl(3), shadowOf(ad).lastLoadedUrl)
        // The icon ad area holds exactly one view.
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.iconAdRelativeLayout).childCount)

        RealmManager().saveSelectedData("KAO", "JF001000", "PreResultPartly", -1)
        TestSupport.fetch("JF001000")
        activity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // JF001000 reached from "PreResultPartly" still shows the bottom ad.
        assertNotNull(activity.findViewById(R.id.advertising3))

        RealmManager().saveSelectedData("KAO", "JF001000", "TopActivity", -1)
        activity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // The same item reached from "TopActivity" shows neither the ad nor its margin view.
        assertNull(activity.findViewById(R.id.advertising3))
        assertNull(activity.findViewById(R.id.bottomMarginView))

        TestSupport.preferences("showAdFlag", "0")
        RealmManager().saveSelectedData("KAO", "JF000100", "TopActivity", -1)
        activity = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // With showAdFlag set to "0", even JF000100, which showed the ad above, loses it.
        assertNull(activity.findViewById(R.id.advertising3))
    }

    @Test
    fun backGoesBySavedViewName() {
        val activity = openResult("JF000100", "MenuList")
        activity.findViewById<Button>(R.id.backButton).performClick()
        // "MenuList" makes the back button start MenuListActivity.
        assertEquals(".activity.MenuListActivity", startedActivity(activity))
        // The same activity is reused after each new save, so the back button reads the saved view
        // name at tap time.
        for ((viewName, target) in listOf("TopActivity" to ".activity.TopActivity", "ResultRecommend" to ".activity.TopActivity")) {
            RealmManager().saveSelectedData("KAO", "JF000100", viewName, -1)
            activity.findViewById<Button>(R.id.backButton).performClick()
            assertEquals(target, startedActivity(activity))
        }
        RealmManager().saveSelectedData("KAO", "JF000100", "PreResultPartly", -1)
        activity.findViewById<Button>(R.id.backButton).performClick()
        assertNull(startedActivity(activity))
        // "PreResultPartly" starts nothing and only finishes this screen.
        assertTrue(activity.isFinishing)

        activity.findViewById<Button>(R.id.backTopButton).performClick()
        // The back-to-top button starts TopActivity even though "PreResultPartly" is still saved.
        assertEquals(".activity.TopActivity", startedActivity(activity))

        val other = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        RealmManager().saveSelectedData("KAO", "JF000100", "MenuList", -1)
        other.onBackPressed()
        // The system back press follows the same saved name, including a name saved after this
        // activity was built.
        assertEquals(".activity.MenuListActivity", startedActivity(other))
    }
}
