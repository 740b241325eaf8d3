/*
 * Region choices, each pairing a display label with a shorter badge text.
 */
package com.example.data.model

enum class CtRegion(val label: String, val badge: String) {
    ALL("All CT", "ALL"),
    CHINESE_CT("Chinese CT", "CN CT"),
    KOREAN_CT("Korean CT", "KR CT"),
    GLOBAL("Global CT", "GLB")
}
