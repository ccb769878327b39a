/*
 * Each getter reads the private "KAO" preferences file again on every access and returns the
 * default when the key is absent: "1" for showAdFlag, false for monthlyContractFlag.
 */
package jp.co.jalralio.getsugakukaori.model

import android.content.Context

class SharedPreferencesManager(context: Context) {
    private val preferences = context.getSharedPreferences("KAO", Context.MODE_PRIVATE)

    // "1" shows the bottom ad.
    val showAdFlag: String
        get() = preferences.getString("showAdFlag", "1")!!

    // Set by the monthly membership; nothing in the app sets it yet.
    val monthlyContractFlag: Boolean
        get() = preferences.getBoolean("monthlyContractFlag", false)
}
