/*
 * Each read of newId generates a fresh view id and records it as beforeId; beforeId stays 0 before
 * the first read.
 */
package jp.co.jalralio.getsugakukaori.model

import android.view.View

/**
 * Issues view ids; the last one issued is beforeId, which the next view anchors below.
 */
class IdManager {
    var beforeId: Int = 0
        private set

    val newId: Int
        get() {
            beforeId = View.generateViewId()
            return beforeId
        }
}
