// Stand-in for the Realm database (io.realm), called members only: Realm's native library is built for
// Android's C library alone and can't load on the JVM. It keeps the objects in memory, per class.
package io.realm

class Realm private constructor() {

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    fun executeTransaction(transaction: (Realm) -> Unit) = synchronized(store) { transaction(this) }

    fun <E : RealmObject> copyToRealm(realmObject: E): E {
        rows(realmObject.javaClass).add(realmObject)
        return realmObject
    }

    /**
     * Works without a transaction here, unlike Realm, where deleteAll outside one throws.
     */
    fun deleteAll() = synchronized(store) { store.clear() }

    companion object {
        internal val store = HashMap<Class<*>, MutableList<RealmObject>>()

        internal fun rows(clazz: Class<*>): MutableList<RealmObject> = store.getOrPut(clazz) { ArrayList() }

        @JvmStatic
        fun getDefaultInstance(): Realm = Realm()
    }
}
