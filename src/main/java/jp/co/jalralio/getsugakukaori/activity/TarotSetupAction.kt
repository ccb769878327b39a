/*
 * TopActivity invokes this callable once the contents list is stored. It attaches a
 * TarotClickListener, given this action and a fresh flag set to true, to the tarot background
 * image.
 */
package jp.co.jalralio.getsugakukaori.activity

import android.widget.ImageView
import io.realm.RealmResults
import jp.co.jalralio.getsugakukaori.R
import jp.co.jalralio.getsugakukaori.model.realm.ProfileParams
import kotlin.jvm.internal.Ref

/**
 * Installs the tarot's click handler on the card shown over the motif.
 */
internal class TarotSetupAction(val activity : TopActivity, val profileDatas : RealmResults<ProfileParams>) : () -> Unit {
    override operator fun invoke() {
        val isNeverTouch = Ref.BooleanRef()
        isNeverTouch.element = true
        activity.findViewById<ImageView>(R.id.topTarotAnimationBackground).setOnClickListener(TarotClickListener(this, isNeverTouch))
    }
}
