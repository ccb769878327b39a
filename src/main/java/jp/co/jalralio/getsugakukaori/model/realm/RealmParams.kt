/*
 * Realm record types. Every field has a default, so a JSON object with missing keys still gives a
 * complete record. The classes are open as Realm requires, and the fields are public vars that
 * fill sets by name. Item rows link through itemcd and history rows link to a profile through
 * profileId. With no primary key declared, nothing stops duplicate rows.
 */
package jp.co.jalralio.getsugakukaori.model.realm

import io.realm.RealmObject

// The stored records; the server's JSON keys are these field names (RealmManager.fill).

open class ContentsInfoParams : RealmObject() {
    var appCode: String = ""
    var itemcd: String = ""
    var title: String = ""
    var person: String = ""
    /**
     * Prices are kept as text, with "0" by default.
     */
    var price: String = "0"
    var oldPrice: String = "0"
    var flags: String = ""
    var recommends: String = ""
}

open class PreResultParams : RealmObject() {
    var itemcd: String = ""
    var subMenuTitle: String = ""
    var openedAt: String = ""
}

open class ResultSubMenuParams : RealmObject() {
    var id: Int = 0
    var itemcd: String = ""
    var title: String = ""
    var body: String = ""
    var cardId: String = ""
    var imageUrl: String = ""
    var imageMarginLeft: String = ""
    var imageMarginTop: String = ""
    var imageMode: String = ""
    var imageWidth: String = ""
    var imageHeight: String = ""
}

open class ResultImageParams : RealmObject() {
    var itemcd: String = ""
    var motifDataMe: String = ""
    var motifDataYou: String = ""
}

open class ProfileParams : RealmObject() {
    var id: Int = 0
    var fullName: String = ""
    /**
     * A null birthday is sent to the server as an empty value.
     */
    var birthday: String? = null
    var gender: String = ""
    var targetFullName: String = ""
    /**
     * Null or empty both mean no partner to isInputtedTargetProfile.
     */
    var targetBirthday: String? = null
    var targetGender: String = ""
}

open class AppraisalHistoryParams : RealmObject() {
    var appCode: String = ""
    var itemcd: String = ""
    var profileId: Int = 0
}

open class SelectedDataParams : RealmObject() {
    var appCode: String = ""
    var itemcd: String = ""
    var beforeViewName: String = ""
    /**
     * -1 means no history entry is selected; any other value is an index for getAppraisalHistory.
     */
    var selectedAppraisalHistoryIndexNumber: Int = -1
}
