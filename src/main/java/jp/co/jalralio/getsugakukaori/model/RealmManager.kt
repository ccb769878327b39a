/*
 * Wraps the default Realm for all stored records, one instance per manager, opened on the thread
 * that constructs it. Saves replace rows inside a single transaction: selected data and contents
 * info clear their whole table, while pre-results and results clear only the given item's rows, so
 * readers never see a half-replaced set. Server JSON becomes records through fill, which matches
 * JSON keys to field names. Single-row getters with !! require that row to exist, and the list
 * getters return Realm's live results.
 */
package jp.co.jalralio.getsugakukaori.model

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import jp.co.jalralio.getsugakukaori.model.realm.AppraisalHistoryParams
import jp.co.jalralio.getsugakukaori.model.realm.ContentsInfoParams
import jp.co.jalralio.getsugakukaori.model.realm.PreResultParams
import jp.co.jalralio.getsugakukaori.model.realm.ProfileParams
import jp.co.jalralio.getsugakukaori.model.realm.ResultImageParams
import jp.co.jalralio.getsugakukaori.model.realm.ResultSubMenuParams
import jp.co.jalralio.getsugakukaori.model.realm.SelectedDataParams
import org.json.JSONArray
import org.json.JSONObject

class RealmManager {
    /**
     * A Realm instance may be used only on the thread that opened it, which is why CommonMethods
     * hands server bodies back to the main thread before saving.
     */
    private val realm: Realm = Realm.getDefaultInstance()

    /**
     * At most one row exists because saveSelectedData clears the table first; with no row, !!
     * throws.
     */
    fun getSelectedData(): SelectedDataParams = realm.where(SelectedDataParams::class.java).findFirst()!!

    fun saveSelectedData(appCode: String, itemcd: String, beforeViewName: String, selectedAppraisalHistoryIndexNumber: Int) {
        val selectedDataParams = SelectedDataParams()
        selectedDataParams.appCode = appCode
        selectedDataParams.itemcd = itemcd
        selectedDataParams.beforeViewName = beforeViewName
        selectedDataParams.selectedAppraisalHistoryIndexNumber = selectedAppraisalHistoryIndexNumber
        realm.executeTransaction {
            // Clearing first keeps a single row, so findFirst in getSelectedData always reads the
            // latest selection.
            it.where(SelectedDataParams::class.java).findAll().deleteAllFromRealm()
            it.copyToRealm(selectedDataParams)
        }
    }

    /**
     * Both appCode and itemcd must match, so an item missing from the last contents list makes !!
     * throw.
     */
    fun getContentsInfo(appCode: String, itemcd: String): ContentsInfoParams =
            realm.where(ContentsInfoParams::class.java).equalTo("appCode", appCode).equalTo("itemcd", itemcd).findFirst()!!

    fun saveContentsInfo(contents: JSONArray) {
        realm.executeTransaction {
            // The whole table is cleared, so an item the server stops sending disappears along
            // with its title.
            it.where(ContentsInfoParams::class.java).findAll().deleteAllFromRealm()
            for (i in 0 until contents.length()) it.copyToRealm(fill(ContentsInfoParams(), contents.getJSONObject(i)))
        }
    }

    fun getPreResult(itemcd: String): RealmResults<PreResultParams> = realm.where(PreResultParams::class.java).equalTo("itemcd", itemcd).findAll()

    fun savePreResult(itemcd: String, preResults: JSONArray) {
        realm.executeTransaction {
            // Only this item's rows are replaced; other items' pre-results stay.
            it.where(PreResultParams::class.java).equalTo("itemcd", itemcd).findAll().deleteAllFromRealm()
            for (i in 0 until preResults.length()) it.copyToRealm(fill(PreResultParams(), preResults.getJSONObject(i)))
        }
    }

    fun getResultSubMenu(itemcd: String): RealmResults<ResultSubMenuParams> = realm.where(ResultSubMenuParams::class.java).equalTo("itemcd", itemcd).findAll()

    fun getResultImage(itemcd: String): RealmResults<ResultImageParams> = realm.where(ResultImageParams::class.java).equalTo("itemcd", itemcd).findAll()

    /** Saves a result as the server sends it: its sub menus and its motif image data. */
    fun saveResult(itemcd: String, result: JSONObject) {
        // Read before the transaction, so a body without "subMenus" throws JSONException before
        // anything is deleted and the old result stays.
        val subMenus = result.getJSONArray("subMenus")
        realm.executeTransaction {
            it.where(ResultSubMenuParams::class.java).equalTo("itemcd", itemcd).findAll().deleteAllFromRealm()
            it.where(ResultImageParams::class.java).equalTo("itemcd", itemcd).findAll().deleteAllFromRealm()
            for (i in 0 until subMenus.length()) it.copyToRealm(fill(ResultSubMenuParams(), subMenus.getJSONObject(i)))
            // Exactly one image row is stored per item. If "image" is missing, the exception
            // inside executeTransaction cancels the deletes above.
            it.copyToRealm(fill(ResultImageParams(), result.getJSONObject("image")))
        }
    }

    fun getProfile(): RealmResults<ProfileParams> = realm.where(ProfileParams::class.java).findAll()

    /**
     * Returns null when no profile has that id.
     */
    fun getProfile(id: Int): ProfileParams? = realm.where(ProfileParams::class.java).equalTo("id", id).findFirst()

    /**
     * Throws on an empty table, so it needs at least one registered profile.
     */
    fun getLastProfile(): ProfileParams = getProfile().last()

    fun saveProfile(fullName: String, birthday: String, gender: String, targetFullName: String, targetBirthday: String, targetGender: String) {
        val profileParams = ProfileParams()
        // The next id is the largest existing id plus 1, starting at 1; for example, ids 1 and 2
        // give 3.
        profileParams.id = (getProfile().maxOfOrNull { it.id } ?: 0) + 1
        profileParams.fullName = fullName
        profileParams.birthday = birthday
        profileParams.gender = gender
        profileParams.targetFullName = targetFullName
        profileParams.targetBirthday = targetBirthday
        profileParams.targetGender = targetGender
        // copyToRealm stores a managed copy, and the local profileParams object stays unmanaged.
        realm.executeTransaction { it.copyToRealm(profileParams) }
    }

    /**
     * The index counts over every history row without a filter, and an index out of range throws.
     */
    fun getAppraisalHistory(index: Int): AppraisalHistoryParams = realm.where(AppraisalHistoryParams::class.java).findAll()[index]

    fun getAppraisalHistoryFound(appCode: String, itemcd: String, profileId: Int): Boolean =
            realm.where(AppraisalHistoryParams::class.java).equalTo("appCode", appCode).equalTo("itemcd", itemcd).equalTo("profileId", profileId).findFirst() != null

    fun saveAppraisalHistory(appCode: String, itemcd: String, profileId: Int) {
        val appraisalHistoryParams = AppraisalHistoryParams()
        appraisalHistoryParams.appCode = appCode
        appraisalHistoryParams.itemcd = itemcd
        appraisalHistoryParams.profileId = profileId
        // Nothing here prevents a duplicate row; getAppraisalHistoryFound can tell whether one
        // already exists.
        realm.executeTransaction { it.copyToRealm(appraisalHistoryParams) }
    }

    /** Copies the JSON values onto the record's fields of the same names. */
    private fun <E : RealmObject> fill(realmObject: E, json: JSONObject): E {
        // Only the record class's own declared fields are filled. JSON keys with no matching field
        // are ignored, and fields without a key keep their defaults.
        for (field in realmObject.javaClass.declaredFields) {
            if (json.has(field.name)) {
                // Needed because Kotlin properties are backed by private fields. The JSON value's
                // type must fit the field, for example a string for a String or an integer for an
                // Int, or set throws IllegalArgumentException.
                field.isAccessible = true
                field.set(realmObject, json.get(field.name))
            }
        }
        return realmObject
    }
}
