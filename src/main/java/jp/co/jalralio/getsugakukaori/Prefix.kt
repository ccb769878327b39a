/*
 * Holds app-wide mutable state that other code reads on each use: the screen size that
 * CustomActivity.initialize fills in, and the server base URL that both data fetches and ad URLs
 * are built from.
 */
package jp.co.jalralio.getsugakukaori

import android.graphics.Point

object Prefix {
    /** The screen size, set by CustomActivity.initialize. */
    var displaySize: Point = Point()

    /** The content server's base URL: a setting (system property kao.server), pointing at this machine. */
    var contentsServerUrl: String = System.getProperty("kao.server", "http://127.0.0.1:8080")

    /**
     * For example, number 3 gives the base URL followed by "/ad3".
     */
    fun advertisingUrl(number: Int): String = "$contentsServerUrl/ad$number"

    // The menus chosen on the top screen's buttons, by index.
    val seeThroughRecommendItemcd: List<String> = listOf("JF009200", "JF009500")
    val tarotRecommendItemcds: List<String> = listOf("JF000100", "JF000200")
}
