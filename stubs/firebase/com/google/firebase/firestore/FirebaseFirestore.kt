// Stand-in for Cloud Firestore (com.google.firebase.firestore; Firebase is not served here): a
// small in-process document database. Documents live in memory for the life of the app process,
// per database ID. Writes complete at once; snapshot listeners on a collection fire with the
// current documents when registered and again after every change in that collection, until
// remove() is called.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    // Document path -> fields; sorted by path, so a collection lists its documents by ID.
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val listeners = CopyOnWriteArrayList<Pair<String, EventListener<QuerySnapshot>>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun snapshotOf(collectionPath: String): QuerySnapshot = synchronized(documents) {
        val prefix = "$collectionPath/"
        QuerySnapshot(
            documents.tailMap(prefix).entries
                .takeWhile { it.key.startsWith(prefix) }
                .filter { !it.key.substring(prefix.length).contains('/') }
                .map { DocumentSnapshot(it.key.substring(prefix.length), it.value) }
        )
    }

    internal fun write(documentPath: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void?> {
        try {
            synchronized(documents) {
                val next = change(documents[documentPath])
                if (next == null) documents.remove(documentPath) else documents[documentPath] = resolve(next)
            }
        } catch (e: FirebaseFirestoreException) {
            return Tasks.forException(e)
        }
        notifyCollection(documentPath.substringBeforeLast('/'))
        return Tasks.forResult(null)
    }

    internal fun addListener(collectionPath: String, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val entry = collectionPath to listener
        listeners += entry
        listener.onEvent(snapshotOf(collectionPath), null)
        return ListenerRegistration { listeners.remove(entry) }
    }

    private fun notifyCollection(collectionPath: String) {
        listeners.filter { it.first == collectionPath }.forEach { (_, listener) ->
            listener.onEvent(snapshotOf(collectionPath), null)
        }
    }

    // Server timestamps take the time of the write.
    private fun resolve(data: Map<String, Any?>): Map<String, Any?> {
        val now = Timestamp.now()
        return data.mapValues { (_, v) -> if (v === FieldValue.SERVER_TIMESTAMP) now else v }
    }

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore =
            instances.getOrPut(database) { FirebaseFirestore() }
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(db, "$path/$documentPath")

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.addListener(path, listener)
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(db, "$path/$collectionPath")

    /** Creates the document or replaces it whole. */
    fun set(data: Map<String, Any?>): Task<Void?> = db.write(path) { data }

    /** Changes the given fields of an existing document; fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void?> = db.write(path) { old ->
        if (old == null) throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
        old + data
    }

    /** Deletes the document; deleting a missing document succeeds. */
    fun delete(): Task<Void?> = db.write(path) { null }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>) {
    fun getString(field: String): String? = data[field] as String?
    fun getDouble(field: String): Double? = (data[field] as Number?)?.toDouble()
    fun getLong(field: String): Long? = (data[field] as Number?)?.toLong()
    fun getBoolean(field: String): Boolean? = data[field] as Boolean?
    fun getTimestamp(field: String): Timestamp? = data[field] as Timestamp?
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** Sentinel values for writes. */
class FieldValue private constructor() {
    companion object {
        internal val SERVER_TIMESTAMP = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
