/*
 * Returns true only for FirebaseFirestoreException instances; null or anything else gives false.
 */
package com.example.ui.viewmodel

import com.google.firebase.firestore.FirebaseFirestoreException

object FirestoreExceptionPredicate : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is FirebaseFirestoreException
}
