/*
 * Handles taps on the tarot area of the top screen: with an item chosen and the profile complete
 * enough, it plays a motif and background cross-fade followed by a growing light, then sends the
 * chosen item code and profile data to the activity. The listener reaches the activity and
 * profileDatas through the TarotSetupAction it is built with. It also holds a BooleanRef shared
 * with the caller that allows the sequence only while true. Each tap checks the menu button text,
 * then fetches the content info for the item code and the last profile through realmManager,
 * showing alerts or opening registration when a check fails.
 */
package jp.co.jalralio.getsugakukaori.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.ImageView
import jp.co.jalralio.getsugakukaori.Prefix
import jp.co.jalralio.getsugakukaori.R
import jp.co.jalralio.getsugakukaori.commons.CommonMethods
import jp.co.jalralio.getsugakukaori.commons.showAlertDialog
import jp.co.jalralio.getsugakukaori.model.realm.ContentsInfoParams
import jp.co.jalralio.getsugakukaori.model.realm.ProfileParams
import kotlin.jvm.internal.Ref

internal class TarotClickListener(val setup : TarotSetupAction, val isNeverTouch : Ref.BooleanRef) : View.OnClickListener{
    override fun onClick(it : View) {
        // While the flag is false every tap is ignored, including the alerts below.
        if(isNeverTouch.element){
            val top_selected_menu_button = setup.activity.findViewById<Button>(R.id.topTarotSelectedMenu)
            if(top_selected_menu_button.text == "占う項目を選択してください▼"){
                // The return only leaves the empty OK callback.
                showAlertDialog(setup.activity,"占う項目を選択してください。", "", "OK"){return@showAlertDialog}
            }else{
                // The button's tag is an index into Prefix.tarotRecommendItemcds; a non-numeric
                // tag or an out-of-range index throws.
                val itemcd : String = Prefix.tarotRecommendItemcds[Integer.parseInt(top_selected_menu_button.tag.toString())]
                val targetContentsInfoParams : ContentsInfoParams =
                    setup.activity.realmManager.getContentsInfo("KAO", itemcd)
                val profileParams : ProfileParams? = setup.activity.realmManager.getLastProfile()
                // A person value of "2" marks a two-person menu; the !! runs only in that case
                // because && short-circuits.
                if(targetContentsInfoParams.person == "2" && profileParams!!.targetFullName == ""){
                    showAlertDialog(setup.activity,"プロフィール情報が不足しています。", "このメニューは二人用メニューです。自分と相手のプロフィールを入力してください。「OK」を押すとプロフィール登録画面へ移動します。", "OK"){
                        setup.activity.presentNextActivity(setup.activity, Intent(setup.activity, RegisterActivity::class.java), false, "right")
                    }
                    // The animation code follows this if without an else, so this return keeps the
                    // sequence from starting behind the alert.
                    return
                }

                // Moves the motif 10 px down over 300 ms; REVERSE only applies when a repeat count
                // is also set.
                val goto_kaoria_animation1 = ObjectAnimator.ofFloat(setup.activity.findViewById<ImageView>(R.id.topTarotAnimationMotif), "translationY", 10.0f)
                goto_kaoria_animation1.duration = 300
                goto_kaoria_animation1.repeatMode = ObjectAnimator.REVERSE
                goto_kaoria_animation1.start()

                val goto_kaoria_animation2 = ObjectAnimator.ofFloat(setup.activity.findViewById<ImageView>(R.id.topTarotAnimationMotif), "translationY", 10.0f)
                goto_kaoria_animation2.duration = 300
                goto_kaoria_animation2.repeatMode = ObjectAnimator.REVERSE
                goto_kaoria_animation2.start()

                // Both fades start at 1500 ms and last 1500 ms, so the motif appears as the
                // background disappears, and fillAfter holds both end states.
                Handler().postDelayed({
                    val alphaAnimate = AlphaAnimation(0f, 1.0f)
                    alphaAnimate.duration = 1500
                    alphaAnimate.fillAfter = true
                    val imageView : ImageView = setup.activity.findViewById(R.id.topTarotAnimationMotif)
                    imageView.startAnimation(alphaAnimate)
                }, 1500)
                Handler().postDelayed({
                    val alphaAnimate = AlphaAnimation(1f, 0.0f)
                    alphaAnimate.duration = 1500
                    alphaAnimate.fillAfter = true
                    val imageView : ImageView = setup.activity.findViewById(R.id.topTarotAnimationBackground)
                    imageView.startAnimation(alphaAnimate)
                }, 1500)
                // The send is nested inside this block, so its delay counts from when the light
                // starts growing: 3300 plus 3500, 6800 after the tap.
                CommonMethods.delayProcess(3300){
                    val animation_light_alphaAnimation = ObjectAnimator.ofFloat(setup.activity.findViewById<ImageView>(R.id.topTarotAnimationLight), "alpha", 0.0f, 1.0f)
                    animation_light_alphaAnimation.duration = 2000
                    animation_light_alphaAnimation.start()
                    val animation_light_scaleX = ObjectAnimator.ofFloat(setup.activity.findViewById<ImageView>(R.id.topTarotAnimationLight), "scaleX", 1000.0f)
                    animation_light_scaleX.duration = 2000
                    animation_light_scaleX.start()
                    val animation_light_scaleY = ObjectAnimator.ofFloat(setup.activity.findViewById<ImageView>(R.id.topTarotAnimationLight), "scaleY", 1000.0f)
                    animation_light_scaleY.duration = 2000
                    animation_light_scaleY.start()
                    CommonMethods.delayProcess(3500){
                        // The tag is read again at send time, so the selection current at that
                        // moment is sent.
                        setup.activity.sendResult(Prefix.tarotRecommendItemcds[Integer.parseInt(setup.activity.findViewById<Button>(R.id.topTarotSelectedMenu).tag.toString())], setup.profileDatas, "TopActivity")
                    }
                }
                // Cleared right after scheduling, so a second tap during the sequence does not
                // start it again.
                isNeverTouch.element = false
            }
        }
    }
}
