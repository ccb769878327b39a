/*
 * Builds the result screen for the selected item. onCreate reads the selection, contents info,
 * profile and result rows from realmManager, then fills the title, profile block, motif images,
 * submenu list, recommendations, icon ad and banner ad. Navigation state passes through the stored
 * selected data. Purchase taps save a "ResultToResult" selection before billing starts, and
 * recommendation taps save "ResultRecommend" before opening the pre-result screen. Back routing
 * reads whatever selection is stored when it runs. The progress bar doubles as a busy flag: each
 * tap handler acts only while it is hidden and shows it before starting work.
 */
package jp.co.jalralio.getsugakukaori.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ImageView
import io.realm.RealmResults
import jp.co.jalralio.getsugakukaori.R
import jp.co.jalralio.getsugakukaori.Prefix
import jp.co.jalralio.getsugakukaori.commons.CommonMethods
import jp.co.jalralio.getsugakukaori.make.classes.calculationWebViewFitIncreaseWidth
import jp.co.jalralio.getsugakukaori.make.classes.loadImage
import jp.co.jalralio.getsugakukaori.make.classes.makeIconAd
import jp.co.jalralio.getsugakukaori.make.classes.makeMenuTitle
import jp.co.jalralio.getsugakukaori.make.classes.makeSubMenu
import jp.co.jalralio.getsugakukaori.model.realm.AppraisalHistoryParams
import jp.co.jalralio.getsugakukaori.model.realm.ContentsInfoParams
import jp.co.jalralio.getsugakukaori.model.realm.PreResultParams
import jp.co.jalralio.getsugakukaori.model.realm.ProfileParams
import jp.co.jalralio.getsugakukaori.model.realm.ResultImageParams
import jp.co.jalralio.getsugakukaori.model.realm.ResultSubMenuParams
import jp.co.jalralio.getsugakukaori.model.realm.SelectedDataParams

class ResultActivity : CustomActivity() {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Everything below looks views up by id in activity_result, so the layout has to be set
        // before any findViewById call.
        setContentView(R.layout.activity_result)

        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        initialize(progressBar)

        // Fills the lateinit field. itemcd, appCode and trialFlag are copied out once here, but
        // the click handlers further down call getSelectedData again, so they see any selection
        // saved after this point.
        selectedDataParams = realmManager.getSelectedData()
        val itemcd: String = selectedDataParams.itemcd
        val appCode: String = selectedDataParams.appCode
        // Trial mode is a substring test on the previous screen's name. In trial mode the
        // recommendation previews are skipped and the banner ad block is considered.
        val trialFlag: Boolean = selectedDataParams.beforeViewName.contains("Partly")

        // MenuTitle
        val contentsInfoParams: ContentsInfoParams = realmManager.getContentsInfo(selectedDataParams.appCode, selectedDataParams.itemcd)

        // Passes a no-op trailing callback, so whatever tap hook makeMenuTitle exposes does
        // nothing for the main title.
        val menuTitle: View = makeMenuTitle(spm, this, idManager, contentsInfoParams, Prefix.displaySize.x, true, true, true, 0, 0) {}
        findViewById<RelativeLayout>(R.id.titleRelativeLayout).addView(menuTitle)
        // MenuTitle

        // Profile
        var profileParams: ProfileParams = realmManager.getLastProfile()

        // The selected history index uses -1 as "none", which is the value every saveSelectedData
        // call in this class passes. Any index of 0 or more shows the profile recorded with that
        // history entry instead of the latest profile.
        if (selectedDataParams.selectedAppraisalHistoryIndexNumber > -1) {
            val appraisalHistoryParams: AppraisalHistoryParams = realmManager.getAppraisalHistory(selectedDataParams.selectedAppraisalHistoryIndexNumber)

            profileParams = realmManager.getProfile(appraisalHistoryParams.profileId)!!
        } // if

        // The profile block is filled for every item. The code below may then remove the "me"
        // block, the target block or both, depending on the item.
        findViewById<TextView>(R.id.fullName).text = profileParams.fullName

        // Expects birthday to hold at least eight characters in year-month-day order. Characters
        // 0–3, 4–5 and 6–7 are joined with the 年, 月 and 日 suffixes.
        findViewById<TextView>(R.id.birthday).text = profileParams.birthday!!.substring(0, 4) + "年" + profileParams.birthday!!.substring(4, 6) + "月" + profileParams.birthday!!.substring(6, 8) + "日"

        findViewById<TextView>(R.id.gender).text = profileParams.gender

        // The target's fields are filled only when CommonMethods reports a target profile was
        // entered; otherwise the layout's own text stays in place.
        if (CommonMethods.isInputtedTargetProfile(profileParams)) {
            findViewById<TextView>(R.id.targetFullName).text = profileParams.targetFullName

            findViewById<TextView>(R.id.targetBirthday).text = profileParams.targetBirthday!!.substring(0, 4) + "年" + profileParams.targetBirthday!!.substring(4, 6) + "月" + profileParams.targetBirthday!!.substring(6, 8) + "日"

            findViewById<TextView>(R.id.targetGender).text = profileParams.targetGender
        } // if
        // Profile

        // 動的イメージ

        val resultImageDatas: RealmResults<ResultImageParams> = realmManager.getResultImage(itemcd)

        // lastOrNull() != null is a non-empty test. When the item has no result-image rows, no
        // motif is loaded, no title image is hidden and neither profile block is removed.
        if(resultImageDatas.lastOrNull() != null) {
            // The six fixed item codes each show one card image. It is taken from the first
            // submenu row's cardId plus 100, appended to a fixed prefix. A cardId of "7" gives
            // 107, so the name becomes "res_type10_92107".
            if(contentsInfoParams.itemcd == "JF009200") {
                // ※リスト1件目のみ表示
                val resultSubmenuParams: ResultSubMenuParams = realmManager.getResultSubMenu(contentsInfoParams.itemcd).first()!!
                val cardId: String = resultSubmenuParams.cardId
                // loadImage takes the resource name as a string, so the same numbering works for
                // every card without a lookup table.
                loadImage(this, findViewById<ImageView>(R.id.motif1_101), "res_type10_92" + (Integer.parseInt(cardId) + 100))
                findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_102).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_103).visibility = View.GONE
                // The type10 card items hide titles and drop the target profile block. The type20
                // items keep the target block and hide a wider set of titles.
                findViewById<RelativeLayout>(R.id.profileTargetRelativeLayout).removeView(findViewById<LinearLayout>(R.id.profileTargetLinearLayout))
            } else if (contentsInfoParams.itemcd == "JF009300") {
                // ※リスト1件目のみ表示
                val resultSubmenuParams: ResultSubMenuParams = realmManager.getResultSubMenu(contentsInfoParams.itemcd).first()!!
                val cardId: String = resultSubmenuParams.cardId
                loadImage(this, findViewById<ImageView>(R.id.motif1_102), "res_type10_93" + (Integer.parseInt(cardId) + 100))
                findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_101).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_103).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.profileTargetRelativeLayout).removeView(findViewById<LinearLayout>(R.id.profileTargetLinearLayout))
            } else if (contentsInfoParams.itemcd == "JF009400") {
                // ※リスト1件目のみ表示
                val resultSubmenuParams: ResultSubMenuParams = realmManager.getResultSubMenu(contentsInfoParams.itemcd).first()!!
                val cardId: String = resultSubmenuParams.cardId
                loadImage(this, findViewById<ImageView>(R.id.motif1_103), "res_type10_94" + (Integer.parseInt(cardId) + 100))
                findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_101).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_102).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.profileTargetRelativeLayout).removeView(findViewById<LinearLayout>(R.id.profileTargetLinearLayout))
            } else if (contentsInfoParams.itemcd == "JF009500") {
                // ※リスト1件目のみ表示
                val resultSubmenuParams: ResultSubMenuParams = realmManager.getResultSubMenu(contentsInfoParams.itemcd).first()!!
                val cardId: String = resultSubmenuParams.cardId
                // Same pattern as above but with the type20 prefix and the motif2 views, so cardId
                // "7" gives "res_type20_95107".
                loadImage(this, findViewById<ImageView>(R.id.motif2_201), "res_type20_95" + (Integer.parseInt(cardId) + 100))
                findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_6).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_101).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_102).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_103).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_202).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_203).visibility = View.GONE
            } else if (contentsInfoParams.itemcd == "JF009600") {
                // ※リスト1件目のみ表示
                val resultSubmenuParams: ResultSubMenuParams = realmManager.getResultSubMenu(contentsInfoParams.itemcd).first()!!
                val cardId: String = resultSubmenuParams.cardId
                loadImage(this, findViewById<ImageView>(R.id.motif2_202), "res_type20_96" + (Integer.parseInt(cardId) + 100))
                findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_6).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_101).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_102).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_103).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_201).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_203).visibility = View.GONE
            } else if (contentsInfoParams.itemcd == "JF009700") {
                // ※リスト1件目のみ表示
                val resultSubmenuParams: ResultSubMenuParams = realmManager.getResultSubMenu(contentsInfoParams.itemcd).first()!!
                val cardId: String = resultSubmenuParams.cardId
                loadImage(this, findViewById<ImageView>(R.id.motif2_203), "res_type20_97" + (Integer.parseInt(cardId) + 100))
                findViewById<ImageView>(R.id.motif_title_1).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_3).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_6).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_101).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_102).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_103).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_201).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_202).visibility = View.GONE
            } else if (contentsInfoParams.itemcd == "JF007000") {
                // This item code loads no image and removes both the "me" and the target profile
                // blocks.
                findViewById<RelativeLayout>(R.id.profileMeRelativeLayout).removeView(findViewById<LinearLayout>(R.id.profileMeLinearLayout))

                findViewById<RelativeLayout>(R.id.profileTargetRelativeLayout).removeView(findViewById<LinearLayout>(R.id.profileTargetLinearLayout))
            } else if (contentsInfoParams.person == "1") {
                // 個人
                val motifDataMe: List<String> = resultImageDatas[0]!!.motifDataMe.split("_")
                // motifDataMe must hold at least two parts separated by "_". The first part is
                // offset by 100 and the second by 200, so "3_5" loads "res_type10_103" and
                // "res_type10_205".
                val motifDataMeIndex1: String = motifDataMe[0]
                val motifDataMeIndex2: String = motifDataMe[1]
                loadImage(this, findViewById<ImageView>(R.id.motif1_1), "res_type10_" + (Integer.parseInt(motifDataMeIndex1) + 100))
                loadImage(this, findViewById<ImageView>(R.id.motif1_5), "res_type10_" + (Integer.parseInt(motifDataMeIndex2) + 200))
                findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_101).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_102).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_103).visibility = View.GONE
                // A single-person result has no target, so the target block is detached from its
                // parent.
                findViewById<RelativeLayout>(R.id.profileTargetRelativeLayout).removeView(findViewById<LinearLayout>(R.id.profileTargetLinearLayout))
            } else {
                // 対人
                val motifDataMe: List<String> = resultImageDatas[0]!!.motifDataMe.split("_")
                // The pair branch reads one part from motifDataMe and two parts from motifDataYou.
                // With motifDataYou "4_9", the two views get "res_type20_104" and
                // "res_type20_209".
                val motifDataYou: List<String> = resultImageDatas[0]!!.motifDataYou.split("_")
                val motifDataMeIndex1: String = motifDataMe[0]
                val motifDataYouIndex1: String = motifDataYou[0]
                val motifDataYouIndex2: String = motifDataYou[1]

                loadImage(this, findViewById<ImageView>(R.id.motif1_1), "res_type10_" + (Integer.parseInt(motifDataMeIndex1) + 100))
                loadImage(this, findViewById<ImageView>(R.id.motif2_1), "res_type20_" + (Integer.parseInt(motifDataYouIndex1) + 100))
                loadImage(this, findViewById<ImageView>(R.id.motif2_6), "res_type20_" + (Integer.parseInt(motifDataYouIndex2) + 200))
                // Only the titles used by the three loaded pair motifs stay visible. Both profile
                // blocks are kept here.
                findViewById<ImageView>(R.id.motif_title_2).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_4).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_5).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_101).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_102).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_103).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_201).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_202).visibility = View.GONE
                findViewById<ImageView>(R.id.motif_title_203).visibility = View.GONE
            }

        } // if
        // 動的イメージ

        billingManager.initialize(
                this,
                {
                    // Success callback for a purchase. It records an appraisal history entry under
                    // the newest profile's id, then opens a fresh ResultActivity and finishes this
                    // one, so the screen is rebuilt from the updated Realm data.
                    findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
                    val sdp: SelectedDataParams = realmManager.getSelectedData()
                    val pd: RealmResults<ProfileParams> = realmManager.getProfile()
                    realmManager.saveAppraisalHistory("KAO", sdp.itemcd, pd.last()!!.id)
                    // The relaunched screen sees the "ResultToResult" selection saved by the
                    // purchase tap. That name contains none of the back-routing markers, so back
                    // there just finishes.
                    presentNextActivity(this@ResultActivity, Intent(this@ResultActivity, ResultActivity::class.java), true, "right")
                    finish()
                },
                {
                    // On failure only the busy indicator is cleared, which lets the submenu taps
                    // start a purchase again.
                    findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
                }
        )

        // submenu

        val monthlyContractFlag: Boolean = CommonMethods.isMonthlyContracted(spm)

        // "hot" is matched as a substring of flags and switches on the timed-release guidance text
        // for submenus.
        val isAdditionalUpdateMenuFlag: Boolean = contentsInfoParams.flags.contains("hot")

        // True when a history entry already exists for this item and the displayed profile. In
        // that case no submenu gets guidance text and every body is shown.
        val resultFoundFlag = realmManager.getAppraisalHistoryFound("KAO", contentsInfoParams.itemcd, profileParams.id)

        val preResultDatas: RealmResults<PreResultParams> = realmManager.getPreResult(itemcd)
        val resultSubMenuDatas: RealmResults<ResultSubMenuParams> = realmManager.getResultSubMenu(itemcd)

        // Submenu rows and pre-result rows are paired by position, so getPreResult must return at
        // least as many rows as getResultSubMenu for the same item.
        resultSubMenuDatas.forEachIndexed { index, resultSubMenuParams ->
            val relativeLayout = RelativeLayout(this, null)

            relativeLayout.setLayoutParams(RelativeLayout.LayoutParams(
                    matchParent,
                    wrapContent
            ))

            val preResultParams: PreResultParams = preResultDatas[index]!!

            // Copies the fields into a new, unmanaged object. This lets body be blanked below
            // without changing the stored row, since objects read from RealmResults can only be
            // modified inside a write transaction.
            val rsParams: ResultSubMenuParams = ResultSubMenuParams()
            rsParams.id = resultSubMenuParams.id
            rsParams.itemcd = resultSubMenuParams.itemcd
            rsParams.title = resultSubMenuParams.title
            rsParams.body = resultSubMenuParams.body
            rsParams.cardId = resultSubMenuParams.cardId
            rsParams.imageUrl = resultSubMenuParams.imageUrl
            rsParams.imageMarginLeft = resultSubMenuParams.imageMarginLeft
            rsParams.imageMarginTop = resultSubMenuParams.imageMarginTop
            rsParams.imageMode = resultSubMenuParams.imageMode
            rsParams.imageWidth = resultSubMenuParams.imageWidth
            rsParams.imageHeight = resultSubMenuParams.imageHeight

            // An empty guidance string means the submenu is shown normally. Any other value
            // replaces the body text, which is cleared below.
            var guidanceTextPart1: String = ""

            if (isAdditionalUpdateMenuFlag) {
                // With a history entry found, the day difference is forced to -1, which falls into
                // the "already open" case. The resultFoundFlag check further down then blanks the
                // text anyway.
                val subMenuOpenedAtDiffDays = if (isAdditionalUpdateMenuFlag && !resultFoundFlag) getSubMenuOpenedAtDifferenceDays(preResultParams.openedAt) else -1

                // For example, a difference of 3 gives "3日後公開" (opens in 3 days). A difference of
                // 0 or less falls into the open case just below.
                guidanceTextPart1 = subMenuOpenedAtDiffDays.toString() + "日後公開"

                // 公開済みのサブメニュー
                if (subMenuOpenedAtDiffDays <= 0) {
                    // An open submenu shows no text for a monthly member and a registration prompt
                    // for everyone else.
                    if (monthlyContractFlag) {
                        guidanceTextPart1 = ""
                    } else {
                        guidanceTextPart1 = "月額会員登録で閲覧可能"
                    }
                } // if

                // The overrides below run last and each clears the text: id 0, an existing history
                // entry, or the first submenu in the list. So the first row is never hidden behind
                // guidance text.
                if (resultSubMenuParams.id == 0) {
                    guidanceTextPart1 = ""
                } // if

                if (resultFoundFlag) {
                    guidanceTextPart1 = ""
                } // if

                if (index == 0) {
                    guidanceTextPart1 = ""
                } // if

                // Guidance and body are mutually exclusive. Once any guidance text survives the
                // overrides, the copied body is emptied before makeSubMenu sees it.
                if (guidanceTextPart1 != "") {
                    rsParams.body = ""
                } // if
            } // if

            val subMenuView: View = makeSubMenu(this, spm, idManager, contentsInfoParams, preResultParams, rsParams, guidanceTextPart1, isAdditionalUpdateMenuFlag, trialFlag, false) {
                // The visibility check keeps a second tap from starting another purchase while one
                // is in progress.
                if (findViewById<ProgressBar>(R.id.progressBar).getVisibility() != View.VISIBLE) {
                    findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.VISIBLE)
                    // Records the return path before billing starts, because the success callback
                    // re-reads the selection and the relaunched screen routes back by it.
                    realmManager.saveSelectedData(
                            appCode,
                            itemcd,
                            "ResultToResult",
                            -1
                    )

                    var itemcdLC = itemcd.toLowerCase()

                    // The member product id is chosen only when three things hold at once: a
                    // "recommend" flag, a numeric price below oldPrice, and an active monthly
                    // contract. An itemcd of "AB12" then becomes "member.ab12"; otherwise it stays
                    // "ab12". Both price fields must parse as integers.
                    if (contentsInfoParams.flags.contains("recommend") && Integer.parseInt(contentsInfoParams.price) < Integer.parseInt(contentsInfoParams.oldPrice) && monthlyContractFlag) {
                        itemcdLC = "member.$itemcdLC"
                    } // if

                    billingManager.startPurchase(this, itemcdLC, false)
                } // if
            }
            // Each submenu view gets a new id from idManager, so views added dynamically in this
            // loop do not share an id.
            subMenuView.id = idManager.newId
            relativeLayout.addView(subMenuView)

            findViewById<LinearLayout>(R.id.subMenuLinearLayout).addView(relativeLayout)
        }
        // submenu

        // Recommend
        val recommendItemcds: List<String> = contentsInfoParams.recommends.split("_")

        for (i: Int in 0 until recommendItemcds.size) {

            // One handler is shared by a recommendation's title and its preview. While the
            // progress bar is hidden, it saves pre-result data for that item. On success it stores
            // a "ResultRecommend" selection and opens PreResultActivity. Both outcomes hide the
            // bar again.
            val getPreResultWithTransActivity: () -> Unit =
                    {
                        if (findViewById<ProgressBar>(R.id.progressBar).getVisibility() != View.VISIBLE) {
                            findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.VISIBLE)
                            CommonMethods.savePreResult(
                                    realmManager,
                                    spm,
                                    "KAO",
                                    recommendItemcds[i],
                                    {
                                        realmManager.saveSelectedData("KAO", recommendItemcds[i], "ResultRecommend", -1)
                                        presentNextActivity(this@ResultActivity, Intent(this@ResultActivity, PreResultActivity::class.java), false, "right")
                                        findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
                                    },
                                    {
                                        findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
                                    }
                            ) // savePreResult
                        } // if
                    }

            val recommendContentsInfoParams: ContentsInfoParams = realmManager.getContentsInfo(appCode, recommendItemcds[i])
            val recommendMenuTitle: View = makeMenuTitle(spm, this, idManager, recommendContentsInfoParams, Prefix.displaySize.x, true, false, false, 0, 0) {getPreResultWithTransActivity()}
            findViewById<LinearLayout>(R.id.recommendLinearLayout).addView(recommendMenuTitle)

            // Previews are built only for indexes 0 and 1 and never in trial mode. Later
            // recommendations show just their title.
            if( i < 2 && !trialFlag) {

                val recommendSubMenuDatas: RealmResults<ResultSubMenuParams> = realmManager.getResultSubMenu(recommendItemcds[i])
                val recommendPreResultDatas: RealmResults<PreResultParams> = realmManager.getPreResult(recommendItemcds[i])

                if (recommendSubMenuDatas.size > 1 && recommendPreResultDatas.size > 1) {
                    // The preview uses the second row (index 1), so both results need at least two
                    // rows.
                    val subMenuView: View = makeSubMenu(this, spm, idManager, recommendContentsInfoParams, recommendPreResultDatas[1]!!, recommendSubMenuDatas[1]!!, "", false, true, true) { getPreResultWithTransActivity() }
                    findViewById<LinearLayout>(R.id.recommendLinearLayout).addView(subMenuView)
                } // if
            } // if
        } // for
        // Recommend

        // ICON AD
        val iconAdView: View = makeIconAd(idManager, realmManager, this)
        // Adds 100 pixels of bottom padding below the icon ad.
        iconAdView.setPadding(0, 0, 0, 100)
        findViewById<RelativeLayout>(R.id.iconAdRelativeLayout).addView(iconAdView)
        // ICON AD

        if (trialFlag || contentsInfoParams.price == "0") {
            if (spm.showAdFlag == "1") {

                // mixedContentMode exists only from API 21, hence the version guard. JavaScript is
                // enabled for every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    findViewById<WebView>(R.id.advertising3).settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }
                findViewById<WebView>(R.id.advertising3).settings.javaScriptEnabled = true
                // The casts require both views to sit directly inside RelativeLayouts in
                // activity_result.
                val adv3Prms: RelativeLayout.LayoutParams = findViewById<View>(R.id.advertising3).layoutParams as RelativeLayout.LayoutParams
                val bottomMarginPrms: RelativeLayout.LayoutParams = findViewById<View>(R.id.bottomMarginView).layoutParams as RelativeLayout.LayoutParams
                adv3Prms.width = matchParent
                // Full width, with the height taken from calculationWebViewFitIncreaseWidth for a
                // 640×96 reference size. The spacer below is then given the same height, so
                // scrolled content can clear the ad.
                adv3Prms.height = calculationWebViewFitIncreaseWidth(this, 1f, Point(640, 96)).y
                findViewById<WebView>(R.id.advertising3).layoutParams = adv3Prms
                findViewById<WebView>(R.id.advertising3).loadUrl(Prefix.advertisingUrl(3))
                bottomMarginPrms.height = adv3Prms.height
            } else {
                // When ads are off, the spacer and the WebView are removed from their parents
                // instead of hidden, so neither takes up layout space.
                findViewById<RelativeLayout>(R.id.subRelativeLayout).removeView(findViewById<View>(R.id.bottomMarginView))
                findViewById<RelativeLayout>(R.id.mainRelativeLayout).removeView(findViewById<WebView>(R.id.advertising3))
            } // if - else
        } else {
            findViewById<RelativeLayout>(R.id.subRelativeLayout).removeView(findViewById<View>(R.id.bottomMarginView))
            findViewById<RelativeLayout>(R.id.mainRelativeLayout).removeView(findViewById<WebView>(R.id.advertising3))
        } // if - else

        // The checks are substring tests run from top to bottom, so a name matching several goes
        // to the first match; "activity.TopActivity" is checked before the plain "TopActivity" it
        // contains. onBackPressed repeats the same chain.
        findViewById<Button>(R.id.backButton).setOnClickListener {
            // Reads the selection at tap time, not the field loaded in onCreate.
            val sdp: SelectedDataParams = realmManager.getSelectedData()
            if(sdp.beforeViewName.contains("MenuList")) {
                presentNextActivity(this, Intent(this, MenuListActivity::class.java), false, "right")
            } else if(sdp.beforeViewName.contains("activity.TopActivity")) {
                presentNextActivity(this, Intent(this, AdditionalUpdateActivity::class.java), false, "right")
            } else if(sdp.beforeViewName.contains("TopActivity")) {
                presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
            } else if(sdp.beforeViewName.contains("ResultRecommend")) {
                presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
            } else {
                finish()
            } // if
        } // setOnClickListener

        findViewById<Button>(R.id.backTopButton).setOnClickListener {
            // Unlike the back button, this always goes to TopActivity and passes true as the third
            // argument, the same value the purchase-success relaunch passes.
            presentNextActivity(this, Intent(this, TopActivity::class.java), true, "right")
        } // setOnClickListener
    } // onCreate

    /**
     * Runs the same routing chain as the back button after calling super. The two chains must be
     * edited together or the hardware and on-screen back will diverge.
     */
    public override fun onBackPressed() {
        super.onBackPressed()

        val sdp: SelectedDataParams = realmManager.getSelectedData()
        if(sdp.beforeViewName.contains("MenuList")) {
            presentNextActivity(this, Intent(this, MenuListActivity::class.java), false, "right")
        } else if(sdp.beforeViewName.contains("activity.TopActivity")) {
            presentNextActivity(this, Intent(this, AdditionalUpdateActivity::class.java), false, "right")
        } else if(sdp.beforeViewName.contains("TopActivity")) {
            presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
        } else if(sdp.beforeViewName.contains("ResultRecommend")) {
            presentNextActivity(this, Intent(this, TopActivity::class.java), false, "right")
        } else {
            finish()
        } // if
    }

    /**
     * Set at the start of onCreate and read only there. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedDataParams: SelectedDataParams

} // ResultActivity
