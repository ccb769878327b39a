package jp.co.jalralio.getsugakukaori

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.jalralio.getsugakukaori.TestSupport.imageName
import jp.co.jalralio.getsugakukaori.TestSupport.openResult
import jp.co.jalralio.getsugakukaori.TestSupport.texts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun resultShowsTitleProfileMotifsAndSubMenus() {
        val activity = openResult("JF000100", "TopActivity")
        assertEquals(listOf("タロットが告げるあなたの運命"), texts(activity.findViewById(R.id.titleRelativeLayout)))
        assertEquals("月野 花子", activity.findViewById<TextView>(R.id.fullName).text.toString())
        assertEquals("1990年01月02日", activity.findViewById<TextView>(R.id.birthday).text.toString())
        assertEquals("女性", activity.findViewById<TextView>(R.id.gender).text.toString())
        // 19900102: digit sum 22, motifs "2_2", cards 2 and 3
        assertEquals("res_type10_102", imageName(activity.findViewById<ImageView>(R.id.motif1_1)))
        assertEquals("res_type10_202", imageName(activity.findViewById<ImageView>(R.id.motif1_5)))
        val subMenus = activity.findViewById<LinearLayout>(R.id.subMenuLinearLayout)
        assertEquals(2, subMenus.childCount)
        assertEquals(listOf("あなたの本質", "あなたは穏やかな心の持ち主です。\n周りの人を自然に癒やします。"), texts(subMenus.getChildAt(0)))
        assertEquals(listOf("これからの運勢", "小さな幸運が重なり、春には大きな転機が訪れます。"), texts(subMenus.getChildAt(1)))
    }
}
