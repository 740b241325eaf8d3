/*
 * Operation kinds, each paired with its lowercase string value.
 */
package com.example.core

enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write")
}
