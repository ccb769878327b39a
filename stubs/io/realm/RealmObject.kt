// Stand-in for io.realm.RealmObject: the base of the stored classes.
package io.realm

/**
 * Empty here, whereas Realm's RealmObject offers methods such as deleteFromRealm.
 */
abstract class RealmObject
