// Stand-in for com.google.firebase.Firebase (Firebase is not served here): the entry object the
// Kotlin extensions Firebase.auth and Firebase.ai hang on.
package com.google.firebase

object Firebase
