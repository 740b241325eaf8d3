/*
 * Turns a failure into a JSON string with the error text, operation type, path and signed-in
 * user's auth details, logs it at error level and returns that same string.
 */
package com.example.core

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestoreException
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

fun Throwable.handleFirestoreError(operationType: OperationType, path: String?): String {
    val errorChain = generateSequence(this) { it.cause }
    // Picks the first FirebaseFirestoreException in the cause chain, else the first cause that is
    // not a cancellation, else this throwable.
    val rootCauseError = errorChain.firstOrNull { it is FirebaseFirestoreException }
        ?: errorChain.firstOrNull { it !is CancellationException }
        ?: this

    // A failed auth lookup yields no user instead of masking the error; providerInfo is then an
    // empty array.
    val authUser = runCatching { Firebase.auth.currentUser }.getOrNull()
    val providerData = authUser?.providerData?.map { provider ->
        JSONObject()
            .put("providerId", provider.providerId)
            .put("email", provider.email)
    } ?: emptyList()

    val authInfo = JSONObject()
        .put("userId", authUser?.uid)
        .put("email", authUser?.email)
        .put("emailVerified", authUser?.isEmailVerified)
        .put("tenantId", authUser?.tenantId)
        .put("providerInfo", JSONArray(providerData))

    val jsonMsg = JSONObject()
        .put("error", rootCauseError.message ?: rootCauseError.toString())
        .put("operationType", operationType.value)
        .put("path", path)
        .put("authInfo", authInfo)
        .toString()
    Log.e("FirestoreError", "Firestore Error: $jsonMsg")
    return jsonMsg
}
