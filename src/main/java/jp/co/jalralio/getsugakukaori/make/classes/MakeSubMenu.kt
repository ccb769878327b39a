/*
 * Builds one sub-menu result screen as a vertical stack inside a single RelativeLayout and returns
 * it. The stack is a title band, optional red guidance text, an optional motif image, the body
 * text, and, in some cases, a mosaic panel with a see-next button and price. Blocks after the
 * title are placed BELOW idManager.beforeId and then take idManager.newId, so their order decides
 * what each one hangs under. Trial mode swaps the motif for a mosaic image and cuts the body down
 * to a free preview. The caller supplies the button's click action and gets back a view that
 * already has its own layout params.
 */
package jp.co.jalralio.getsugakukaori.make.classes

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout

import jp.co.jalralio.getsugakukaori.Prefix
import jp.co.jalralio.getsugakukaori.R
import jp.co.jalralio.getsugakukaori.commons.then
import jp.co.jalralio.getsugakukaori.commons.getColor
import jp.co.jalralio.getsugakukaori.model.IdManager
import jp.co.jalralio.getsugakukaori.model.SharedPreferencesManager
import jp.co.jalralio.getsugakukaori.model.realm.ContentsInfoParams
import jp.co.jalralio.getsugakukaori.model.realm.PreResultParams
import jp.co.jalralio.getsugakukaori.model.realm.ResultSubMenuParams

/**
 * Four flags choose what appears: isTrial picks the mosaic image and the truncated body,
 * isRecommend hides the motif and the price and picks another button image, and
 * isAdditionalUpdateMenu changes when the see-next panel is shown. guidanceText adds a guidance
 * line when it is not empty.
 */
fun makeSubMenu(context: Context, spm: SharedPreferencesManager, idManager: IdManager,
                contentsInfoParams: ContentsInfoParams, preResultParams: PreResultParams,
                resultSubMenuParams: ResultSubMenuParams, guidanceText: String,
                isAdditionalUpdateMenu: Boolean, isTrial: Boolean, isRecommend: Boolean,
                seeNextButtonAction: () -> Unit): View {

    val resultView = RelativeLayout(context, null)
    val margin10dp = convertDpToPixel(context, 10f)
    val matchParent = RelativeLayout.LayoutParams.MATCH_PARENT
    val wrapContent = RelativeLayout.LayoutParams.WRAP_CONTENT


    //----------------------------------------------
    // タイトル
    //----------------------------------------------
    val titleRelativeLayout = RelativeLayout(context, null)
    val titleRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
    // The title background fills the width and gives the title band its height; passing 0, 0 as
    // the last two arguments means no anchor rule here, unlike the later BELOW calls.
    val titleBackground = makeImage(context, "result_sub_title_background", Point(matchParent, wrapContent), 0, 0)
    titleRelativeLayout.addView(titleBackground)

    // 現在の占いタイトル
    val generalTitle = preResultParams.subMenuTitle
    // Only the plain "<br>" marker becomes a newline in the title; the body below handles more
    // break variants.
    val title = makeText(context, generalTitle.replace("<br>", "\n"), 17f, Color.WHITE, Point(matchParent, wrapContent), 0, 0)
    val titleRelativeLayoutParam = title.layoutParams as RelativeLayout.LayoutParams
    titleRelativeLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT)
    // textAlignment exists only from API 17 (JELLY_BEAN_MR1), so older devices centre the title
    // through gravity instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        title.textAlignment = View.TEXT_ALIGNMENT_CENTER
    } else {
        title.gravity = Gravity.CENTER
    }
    title.id = idManager.newId
    titleRelativeLayout.addView(title, titleRelativeLayoutParam)

    // This id is what the guidance, motif or body block reads as idManager.beforeId to sit under
    // the title band.
    titleRelativeLayout.id = idManager.newId
    resultView.addView(titleRelativeLayout, titleRelativeLayoutParams)


    //----------------------------------------------
    // ガイダンス
    //----------------------------------------------
    if (guidanceText != "") {
        // Guidance is added only for non-empty text, so when it is absent the next block anchors
        // directly under the title band.
        val guidance = makeText(context, guidanceText, 18f, Color.RED, Point(matchParent, wrapContent), idManager.beforeId, RelativeLayout.BELOW)
        val guidanceRelativeLayoutParam = guidance.layoutParams as RelativeLayout.LayoutParams
        guidanceRelativeLayoutParam.topMargin = convertDpToPixel(context, 4f)
        guidance.textAlignment = View.TEXT_ALIGNMENT_CENTER
        guidance.id = idManager.newId
        guidance.setPadding(0, margin10dp, 0, 0)
        resultView.addView(guidance, guidanceRelativeLayoutParam)
    }

    //----------------------------------------------
    // 画像
    //----------------------------------------------
    if ((resultSubMenuParams.imageUrl != "" || resultSubMenuParams.cardId != "")
            && !isRecommend
            && contentsInfoParams.itemcd != "JF007100"
            && contentsInfoParams.itemcd != "JF007200"
            && contentsInfoParams.itemcd != "JF009200"
            && contentsInfoParams.itemcd != "JF009300"
            && contentsInfoParams.itemcd != "JF009400"
            && contentsInfoParams.itemcd != "JF009500"
            && contentsInfoParams.itemcd != "JF009600"
            && contentsInfoParams.itemcd != "JF009700"
            && !resultSubMenuParams.imageUrl.contains("teller_img")) {

        // 表示画像サイズを指定サイズの何％にするか
        val imgPer = Prefix.displaySize.x * 0.8 / 568
        // The motif is a fixed 250dp wide with its natural height.
        val width = convertDpToPixel(context, 250f)
        val height = wrapContent

        val motifRelativeLayout = RelativeLayout(context, null)
        val motifRelativeLayoutRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        motifRelativeLayoutRelativeLayoutParams.addRule(RelativeLayout.BELOW, idManager.beforeId)
        motifRelativeLayout.id = idManager.newId
        motifRelativeLayoutRelativeLayoutParams.topMargin = convertDpToPixel(context, 10f)

        if (isTrial) {
            // 画像
            val motif = makeImage(context, "mosaic", Point(width, height), idManager.beforeId, RelativeLayout.BELOW)
            // Centres the image horizontally by hand. For example, with a 1080px display and a
            // width of 750px, x = (1080 - 750) / 2 = 165.
            motif.x = (Prefix.displaySize.x - width).toFloat() / 2

            // Only the emptiness of imageMarginTop matters: any value adds 10 raw pixels of top
            // padding, not dp.
            if(resultSubMenuParams.imageMarginTop != "") motif.setPadding(0, 10, 0, 0)
            motifRelativeLayout.addView(motif)
            motifRelativeLayout.id = idManager.newId
            resultView.addView(motifRelativeLayout, motifRelativeLayoutRelativeLayoutParams)
        } else {
            // 占い種別ごとのモチーフ画像名（末尾にカードIDが付く）
            val motifImageName = when (contentsInfoParams.itemcd) {
                "JF000100" -> "res_type5_01"
                "JF000200" -> "res_type5_02"
                "JF000400" -> "res_type5_04"
                "JF000500" -> "res_type5_05"
                "JF000600" -> "res_type5_06"
                "JF000700" -> "res_type5_07"
                "JF000800" -> "res_type5_08"
                "JF000900" -> "res_type5_09"
                "JF001000" -> "res_type5_10"
                "JF001100" -> "res_type5_11"
                "JF001500" -> "res_type5_15"
                "JF001600" -> "res_type5_16"
                "JF001700" -> "res_type5_17"
                "JF308100" -> "res_type5_0"
                else -> null
            }
            if (motifImageName != null) {
                // cardId is parsed with toInt(), so it must be numeric; otherwise
                // NumberFormatException is thrown. Leading zeros are dropped, so "res_type5_01"
                // with cardId "07" becomes "res_type5_017".
                val motif = makeImage(context, motifImageName + resultSubMenuParams.cardId.toInt(), Point(width, height), idManager.beforeId, RelativeLayout.BELOW)
                motif.x = (Prefix.displaySize.x - width).toFloat() / 2

                if(resultSubMenuParams.imageMarginTop != "") motif.setPadding(0, 10, 0, 0)
                motifRelativeLayout.addView(motif)
                motifRelativeLayout.id = idManager.newId
                resultView.addView(motifRelativeLayout, motifRelativeLayoutRelativeLayoutParams)
            } else {
                // No motif for this item: the empty container still goes in, as the body anchors
                // below its id.
                resultView.addView(motifRelativeLayout, motifRelativeLayoutRelativeLayoutParams)
            }
        }
    }

    // Every break spelling, including the HTML-escaped form and -BODYSEP-, becomes a newline
    // before any cutting. The preview lengths below are therefore measured on the normalised text.
    val body_text = resultSubMenuParams.body.replace("<br>", "\n").replace("<br/>", "\n").replace("<br />", "\n").replace("&lt;br&gt;", "\n").replace("<BR>", "\n").replace("-BODYSEP-", "\n")

    //----------------------------------------------
    // 無料部分の本文
    //----------------------------------------------
    val free_body_text = if(isTrial && !isAdditionalUpdateMenu) {

        // In trial mode outside the additional update menu, only items with id below 4 show a
        // preview; all others get an empty body.
        if(resultSubMenuParams.id < 4) {
            if(body_text.contains("__SEPARATE_S__")) {
                // __SEPARATE_S__が含まれていたら、そこまでを無料部分にとする
                val separateIndexNumber = body_text.indexOf("__SEPARATE_S__")
                // For example, "abcdef__SEPARATE_S__ghi" gives "abcdef...".
                body_text.substring(0, separateIndexNumber) + "..."

            }else {
                // コンテンツ全体を取得し、最初の30パーセントを無料部分とする
                val endNumber = (body_text.length * 0.3).toInt()
                // 無料部分の文章を切り出し
                body_text.substring(0, endNumber) + "..."
            }
        } else { "" }

    } else { body_text.replace("__SEPARATE_S__", "") }

    // The body anchors under whichever block took an id last: the title band, the guidance, or the
    // motif container.
    val body = makeText(context, free_body_text, 18f, getColor(context, R.color.resultBodyColor), Point(matchParent, wrapContent), idManager.beforeId, RelativeLayout.BELOW)
    val bodyRelativeLayoutParams = body.layoutParams as RelativeLayout.LayoutParams
    bodyRelativeLayoutParams.topMargin = convertDpToPixel(context, 4f)
    // The 30dp side margins inset the body from the screen edges.
    bodyRelativeLayoutParams.leftMargin = convertDpToPixel(context, 30f)
    bodyRelativeLayoutParams.rightMargin = convertDpToPixel(context, 30f)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        body.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
    } else {
        body.setGravity(Gravity.LEFT)
    }
    body.id = idManager.newId
    body.setPadding(0, margin10dp, 0, 0)
    resultView.addView(body, bodyRelativeLayoutParams)

    // モザイクと次へボタンを表示するかどうか
    var is_last_page: Boolean = false
    // For the additional update menu, the panel appears only when guidance is present. Otherwise
    // it appears only in trial mode. So a paid, non-additional result ends at the body.
    if(isAdditionalUpdateMenu) {
        is_last_page = guidanceText != ""
    } else {
        is_last_page = isTrial
    }

    if(is_last_page) {

        //----------------------------------------------
        // モザイク・次に進む
        //----------------------------------------------
        val mosaicRelativeLayout = RelativeLayout(context, null)
        val mosaicRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // This is read right after the body took its id, so the whole panel sits under the body
        // text.
        mosaicRelativeLayoutParams.addRule(RelativeLayout.BELOW, idManager.beforeId)

        // モザイク
        val mosaic = makeImage(context, "mosaic4", Point(matchParent, wrapContent), idManager.beforeId, RelativeLayout.BELOW)
        val mosaicLp = mosaic.layoutParams as RelativeLayout.LayoutParams
        // The mosaic keeps 25dp side margins and spans the rest of the width.
        var leftRightMargin = convertDpToPixel(context, 25f)

        mosaicLp.leftMargin = leftRightMargin
        mosaicLp.rightMargin = leftRightMargin
        mosaic.id = idManager.newId
        mosaicRelativeLayout.addView(mosaic, mosaicLp)

        //----------------------------------------------
        // ボタンと料金
        //----------------------------------------------
        val seeNextRelativeLayout = RelativeLayout(context, null)
        val seeNextRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        seeNextRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        // ボタン画像
        val seeNextImageName  = then(isRecommend, "result_recommend_see_next_button") ?: "result_see_next_button"
        // The button is 294 x 70 dp and delegates its click straight to seeNextButtonAction. Its
        // new id is what the price text aligns to.
        val seeNext = makeImageButton(context, seeNextImageName, Point(convertDpToPixel(context, 294f), convertDpToPixel(context, 70f)), 0, 0).apply {
            setOnClickListener {
                // 次に進むボタンを押した際の処理
                seeNextButtonAction()
            }
            id = idManager.newId
        }
        val seeNextRelativeLayoutParam = seeNext.layoutParams as RelativeLayout.LayoutParams
        seeNextRelativeLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        seeNextRelativeLayout.addView(seeNext, seeNextRelativeLayoutParam)

        // おすすめの場合は料金を表示しない
        if(!isRecommend) {

            // 料金
            var price_text = "¥" + contentsInfoParams.price
            var fontsize = 22f
            var topMargin = 3f
            // Both prices are strings parsed with toInt(), so they must be numeric. For example,
            // price "300" with oldPrice "500" shows both prices at 13sp, while an equal or higher
            // price shows just "¥300" at 22sp.
            if (contentsInfoParams.price.toInt() < contentsInfoParams.oldPrice.toInt()) {
                price_text = "通常価格 : ¥" + contentsInfoParams.oldPrice + "　会員価格 : ¥" + contentsInfoParams.price
                fontsize = 13f
                topMargin = 10f
            }
            val price = makeText(context, price_text, fontsize, Color.WHITE, Point(matchParent, wrapContent), seeNext.id, RelativeLayout.ALIGN_PARENT_BOTTOM)
            // addView below uses these fresh params rather than the price view's own layout
            // params, so the text is aligned to the button's bottom edge.
            val priceParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
            priceParams.addRule(RelativeLayout.ALIGN_BOTTOM, seeNext.id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                price.textAlignment = View.TEXT_ALIGNMENT_CENTER
            } else {
                price.setGravity(Gravity.CENTER)
            }
            // The value named topMargin is applied as a bottom margin, raising the price above the
            // button's bottom edge by 3dp or 10dp.
            priceParams.setMargins(0, 0, 0, convertDpToPixel(context, topMargin))
            seeNextRelativeLayout.addView(price, priceParams)
        }

        // The button group is centred over the mosaic image in the same panel, so it overlays the
        // image.
        mosaicRelativeLayout.addView(seeNextRelativeLayout, seeNextRelativeLayoutParams)
        resultView.addView(mosaicRelativeLayout, mosaicRelativeLayoutParams)

    }


    var viewLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
    // Bottom padding of twice the 10dp margin leaves space under the last block, whichever one
    // that is.
    resultView.setPadding(0, 0, 0, margin10dp * 2)
    // The caller receives full-width, wrap-content params, so the view can be added without
    // setting its own.
    resultView.layoutParams = viewLayoutParams

    return resultView
}
