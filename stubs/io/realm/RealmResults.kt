// Stand-in for io.realm.RealmResults: the objects a query found.
package io.realm

class RealmResults<E : RealmObject> internal constructor(private val results: List<E>) : AbstractList<E>() {
    override val size: Int get() = results.size

    override fun get(index: Int): E = results[index]

    /**
     * Needs no transaction here, unlike Realm's version.
     */
    fun deleteAllFromRealm() = synchronized(Realm.store) { Realm.store.values.forEach { it.removeAll(results) } }
}
