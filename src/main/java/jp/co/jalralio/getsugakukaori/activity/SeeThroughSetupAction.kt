/*
 * Sets up the see-through hand image on the top screen so that a tap, once a menu item is chosen,
 * plays a timed sequence of view animations and then sends the chosen item code with the profile
 * data to the activity. The class is a function object: invoking it hides the overlay image and
 * installs the click listener. On each tap the listener reads the menu button's text and tag, then
 * looks up the content info and the last profile through the activity's realmManager. From these
 * it shows an alert, opens registration or starts the sequence. A BooleanRef held by the caller
 * lets the sequence start once per reference.
 */
package jp.co.jalralio.getsugakukaori.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import io.realm.RealmResults
import jp.co.jalralio.getsugakukaori.Prefix
import jp.co.jalralio.getsugakukaori.R
import jp.co.jalralio.getsugakukaori.commons.CommonMethods
import jp.co.jalralio.getsugakukaori.commons.showAlertDialog
import jp.co.jalralio.getsugakukaori.model.realm.ContentsInfoParams
import jp.co.jalralio.getsugakukaori.model.realm.ProfileParams
import kotlin.jvm.internal.Ref

internal class SeeThroughSetupAction(val activity : TopActivity, val isSeeThroughTouched : Ref.BooleanRef, val profileDatas : RealmResults<ProfileParams>) : () -> Unit {
    override operator fun invoke() {
        val see_through_animation = activity.findViewById<ImageView>(R.id.topSeeThroughAnimation)
        see_through_animation.visibility = View.INVISIBLE
        val seeThroughHandButton = activity.findViewById<ImageView>(R.id.topSeeThroughHand)
        seeThroughHandButton.setOnClickListener {
            val top_selected_menu_button = activity.findViewById<Button>(R.id.seeThroughSelectedMenu)
            // The button's displayed text is the only sign that no item is chosen yet, so this
            // check fails silently if the placeholder wording changes.
            if(top_selected_menu_button.text == "占う項目を選択してください▼"){
                showAlertDialog(activity,"占う項目を選択してください。", "", "OK"){}
            }else{
                // The button's tag holds an index into Prefix.seeThroughRecommendItemcd; parseInt
                // throws on a non-numeric tag, and an out-of-range index throws as well.
                val itemcd : String = Prefix.seeThroughRecommendItemcd[Integer.parseInt(top_selected_menu_button.tag.toString())]
                val targetContentsInfoParams : ContentsInfoParams = activity.realmManager.getContentsInfo("KAO", itemcd)
                val profileParams : ProfileParams? = activity.realmManager.getLastProfile()
                // A person value of "2" marks a two-person menu needing a partner name; because &&
                // short-circuits, the !! on the profile is reached only for such menus.
                if(targetContentsInfoParams.person == "2" && profileParams!!.targetFullName == ""){
                    showAlertDialog(activity,"プロフィール情報が不足しています。", "このメニューは二人用メニューです。自分と相手のプロフィールを入力してください。「OK」を押すとプロフィール登録画面へ移動します。", "OK"){
                        activity.presentNextActivity(activity, Intent(activity, RegisterActivity::class.java), false, "right")
                    }
                }else if(!isSeeThroughTouched.element){
                    // Timeline from the tap in ms: the hand slides from 0 to 1500, fades out from
                    // 1600 to 3200, the overlay fades in from 2000 to 3400 and out from 3400 to
                    // 5000, the light grows at 4500, and the result is sent at 6500.
                    Handler().postDelayed({
                        val alphaAnimate = AlphaAnimation(1f, 0.0f)
                        alphaAnimate.duration = 1600
                        alphaAnimate.fillAfter = true
                        val imageView : ImageView = activity.findViewById(R.id.topSeeThroughHand)
                        // The fade replaces the slide, so the hand is moved to where the slide left it.
                        imageView.translationX = 690.0f
                        imageView.startAnimation(alphaAnimate)
                    }, 1600)
                    Handler().postDelayed({
                        val alphaAnimate = AlphaAnimation(0f, 1.0f)
                        alphaAnimate.duration = 1400
                        val imageView : ImageView = activity.findViewById(R.id.topSeeThroughAnimation)
                        imageView.startAnimation(alphaAnimate)
                    }, 2000)
                    Handler().postDelayed({
                        val alphaAnimate = AlphaAnimation(1f, 0.0f)
                        alphaAnimate.duration = 1600
                        val imageView : ImageView = activity.findViewById(R.id.topSeeThroughAnimation)
                        imageView.startAnimation(alphaAnimate)
                    }, 3400)
                    // fillAfter keeps the hand drawn 690 px to the right, but a view animation
                    // does not move the view itself.
                    val translateAnimate = TranslateAnimation(0.0f, 690.0f, 0.0f,0.0f)
                    translateAnimate.duration = 1500
                    translateAnimate.fillAfter = true
                    activity.findViewById<ImageView>(R.id.topSeeThroughHand).startAnimation(translateAnimate)
                    CommonMethods.delayProcess(4500){
                        // With a single target value, the scale animators run from the light's
                        // current scale up to 1000 in both axes over 2000 ms, alongside its
                        // fade-in.
                        val animation_light_alphaAnimation = ObjectAnimator.ofFloat(activity.findViewById<ImageView>(R.id.topSeeThroughAnimationLight), "alpha", 0.0f, 1.0f)
                        animation_light_alphaAnimation.duration = 2000
                        animation_light_alphaAnimation.start()
                        val animation_light_scaleX = ObjectAnimator.ofFloat(activity.findViewById<ImageView>(R.id.topSeeThroughAnimationLight), "scaleX", 1000.0f)
                        animation_light_scaleX.duration = 2000
                        animation_light_scaleX.start()
                        val animation_light_scaleY = ObjectAnimator.ofFloat(activity.findViewById<ImageView>(R.id.topSeeThroughAnimationLight), "scaleY", 1000.0f)
                        animation_light_scaleY.duration = 2000
                        animation_light_scaleY.start()
                    }
                    CommonMethods.delayProcess(6500){
                        // The tag is read again when this runs instead of reusing itemcd, so a
                        // selection changed during the delay is what gets sent.
                        activity.sendResult(Prefix.seeThroughRecommendItemcd[Integer.parseInt(activity.findViewById<Button>(R.id.seeThroughSelectedMenu).tag.toString())], profileDatas, "TopActivity")
                    }
                    // Set only once the animation starts, so a tap after the alerts still runs it.
                    isSeeThroughTouched.element = true
                }
            }
        }
    }
}
