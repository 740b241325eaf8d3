package com.example.data.model

/**
 * Defaults describe a first manual ban: one strike, not permanent, not on probation.
 * blacklistedAtMs is read from the clock at construction, and copy() keeps the existing value.
 */
data class BlacklistedDevProfile(
  val tokenAddress: String,       // Token address that triggered the ban
  val symbol: String,             // Token symbol
  val name: String,               // Token name
  val chainId: String,
  val dexId: String,
  val devDeployerSignature: String, // Sender/deployer signature
  val deploymentPattern: String,
  val symbolStem: String,         // Base stem of the ticker
  val relatedPatterns: List<String> = emptyList(), // Related pattern variations
  val blacklistedAtMs: Long = System.currentTimeMillis(),
  val reason: String = "User Manual & Forensic Pattern Blacklist",
  val strikeCount: Int = 1,       // Number of times this cluster has been blacklisted
  val isPermanentlyBanned: Boolean = false,
  val isForgivenProbation: Boolean = false, // If true, this cluster has been reinstated on probation
  val postBanPositiveTrades: Int = 0,      // Number of successful trades made during probation
  val postBanTotalTrades: Int = 0,         // Total trades executed during probation
  val forgivenAtMs: Long = 0L             // Time the cluster was reinstated
)
