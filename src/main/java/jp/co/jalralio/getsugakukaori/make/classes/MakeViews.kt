/*
 * Builds views that screens add in code. makeImage, makeImageButton and makeText all go through
 * place, which sizes the view for a RelativeLayout and can anchor it to another view's id.
 * makeMenuTitle and makeIconAd give their view a new id from IdManager. That id also becomes
 * idManager.beforeId, so the next view built can anchor below it. Images are looked up by drawable
 * name at run time rather than by resource constant.
 */
package jp.co.jalralio.getsugakukaori.make.classes

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import jp.co.jalralio.getsugakukaori.model.IdManager
import jp.co.jalralio.getsugakukaori.model.RealmManager
import jp.co.jalralio.getsugakukaori.model.SharedPreferencesManager
import jp.co.jalralio.getsugakukaori.model.realm.ContentsInfoParams

/**
 * Truncates toward zero; for example, 3dp at density 1.5 is 4.5 and gives 4 pixels.
 */
fun convertDpToPixel(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).toInt()

/** Shows the drawable of that name. */
fun loadImage(context: Context, imageView: ImageView, imageName: String) {
    // getIdentifier returns 0 when no drawable has that name.
    imageView.setImageResource(context.resources.getIdentifier(imageName, "drawable", context.packageName))
}

/** Gives the view RelativeLayout params of that size, below (or by another rule) the anchor when one is given. */
private fun <V : View> place(view: V, size: Point, anchorId: Int, rule: Int): V {
    val layoutParams = RelativeLayout.LayoutParams(size.x, size.y)
    // An anchorId of 0 means no anchor: the rule is ignored and the view takes the parent's
    // top-left position.
    if (anchorId != 0) layoutParams.addRule(rule, anchorId)
    // This replaces the whole LayoutParams, so margins must be set after place, as makeMenuTitle
    // does.
    view.layoutParams = layoutParams
    return view
}

fun makeImage(context: Context, imageName: String, size: Point, anchorId: Int, rule: Int): ImageView =
        place(ImageView(context).apply { adjustViewBounds = true; loadImage(context, this, imageName) }, size, anchorId, rule)

fun makeImageButton(context: Context, imageName: String, size: Point, anchorId: Int, rule: Int): ImageButton =
        place(ImageButton(context).apply { background = null; scaleType = ImageView.ScaleType.FIT_CENTER; loadImage(context, this, imageName) }, size, anchorId, rule)

fun makeText(context: Context, text: String, textSize: Float, color: Int, size: Point, anchorId: Int, rule: Int): TextView =
        place(TextView(context).apply { this.text = text; this.textSize = textSize; setTextColor(color) }, size, anchorId, rule)

/** The size that fills the screen's width times the rate with the box's aspect ratio. */
fun calculationWebViewFitIncreaseWidth(context: Context, rate: Float, box: Point): Point {
    // For example, a 1080-pixel-wide screen at rate 0.5 gives width 540.
    val width = (context.resources.displayMetrics.widthPixels * rate).toInt()
    // Integer division truncates; a 640 by 96 box at width 540 gives height 540 * 96 / 640 = 81.
    // box.x must be non-zero.
    return Point(width, width * box.y / box.x)
}

/** A menu's title bar; a tap runs the action. */
fun makeMenuTitle(spm: SharedPreferencesManager, context: Context, idManager: IdManager, contentsInfoParams: ContentsInfoParams,
                  width: Int, isShowTitle: Boolean, isLargeText: Boolean, isCenter: Boolean, marginLeft: Int, marginTop: Int,
                  action: () -> Unit): View {
    // Height wraps the text. With isShowTitle false the bar is still built, just with empty text,
    // and the size is 20 or 16 sp.
    val title = makeText(context, if (isShowTitle) contentsInfoParams.title else "", if (isLargeText) 20f else 16f, Color.WHITE, Point(width, RelativeLayout.LayoutParams.WRAP_CONTENT), 0, 0)
    (title.layoutParams as RelativeLayout.LayoutParams).setMargins(marginLeft, marginTop, 0, 0)
    title.gravity = if (isCenter) Gravity.CENTER else Gravity.START
    title.setBackgroundColor(Color.rgb(72, 40, 110))
    title.setPadding(20, 20, 20, 20)
    title.setOnClickListener { action() }
    // Reading newId also updates idManager.beforeId, which the next view can use as its anchor.
    title.id = idManager.newId
    return title
}

/** The icon ad area: ads are not rebuilt here, so it shows a placeholder. */
fun makeIconAd(idManager: IdManager, realmManager: RealmManager, context: Context): View =
        makeText(context, "AD", 14f, Color.GRAY, Point(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT), 0, 0).apply {
            // The placeholder text fills the parent's width and is centered within it.
            gravity = Gravity.CENTER
            id = idManager.newId
        }
