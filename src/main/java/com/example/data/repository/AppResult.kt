package com.example.data.repository

/** Outcome of a repository call: the value, or the error that stopped it. */
sealed class AppResult<out T> {
    data class Success<out T>(val value: T) : AppResult<T>()
    data class Error(val exception: Throwable) : AppResult<Nothing>()
}
