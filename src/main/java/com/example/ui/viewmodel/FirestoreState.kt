/*
 * A three-way load state; Loading and Error are typed with Nothing, so the out variance lets them
 * stand in for FirestoreState of any T.
 */
package com.example.ui.viewmodel

sealed interface FirestoreState<out T> {
    data object Loading : FirestoreState<Nothing>
    data class Error(val message: String) : FirestoreState<Nothing>
    data class Success<T>(val data: T) : FirestoreState<T>
}
