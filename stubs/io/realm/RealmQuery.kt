// Stand-in for io.realm.RealmQuery: equality conditions on a stored class's fields, in insertion order.
package io.realm

/**
 * An unknown field fails at findAll with NoSuchFieldException here; Realm throws
 * IllegalArgumentException already in equalTo.
 */
class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val conditions = ArrayList<Pair<String, Any?>>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = apply { conditions.add(fieldName to value) }

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = apply { conditions.add(fieldName to value) }

    @Suppress("UNCHECKED_CAST")
    fun findAll(): RealmResults<E> = synchronized(Realm.store) {
        RealmResults(Realm.rows(clazz).filter { row ->
            conditions.all { (fieldName, value) ->
                clazz.getDeclaredField(fieldName).also { it.isAccessible = true }.get(row) == value
            }
        } as List<E>)
    }

    fun findFirst(): E? = findAll().firstOrNull()
}
