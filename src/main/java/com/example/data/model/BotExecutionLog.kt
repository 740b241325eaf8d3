/*
 * Records one stage's log entry; SOL change defaults to zero, success to true.
 */
package com.example.data.model

data class BotExecutionLog(
  val id: String,
  val timestampMs: Long,
  val stage: String,
  val detail: String,
  val solDelta: Double = 0.0,
  val isSuccess: Boolean = true
)
