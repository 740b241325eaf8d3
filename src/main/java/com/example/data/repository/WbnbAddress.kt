package com.example.data.repository

/** Wrapped BNB on BSC, the token whose USD price stands for BNB's. */
internal const val WBNB_ADDRESS = "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"
