package com.example.data.repository

/** Preferences handed to the market repository; it reads none of them yet. */
class PrefsRepository
