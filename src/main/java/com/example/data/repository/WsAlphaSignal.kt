package com.example.data.repository

import com.example.data.model.WsMintVelocitySnapshot

/**
 * Tín hiệu alpha nhận qua WebSocket.
 */
sealed class WsAlphaSignal {
    /**
     * Token ứng viên nóng, kèm snapshot tốc độ của mint.
     * [isMigrated] cho biết token đã migrate hay chưa.
     */
    data class HotCandidate(
        val mint: String,
        val symbol: String,
        val isMigrated: Boolean,
        val snapshot: WsMintVelocitySnapshot,
        val timestampMs: Long = System.currentTimeMillis()
    ) : WsAlphaSignal()

    /** Hoạt động on-chain trên mint đang nắm, kèm chữ ký giao dịch. */
    data class PositionChainActivity(
        val mint: String,
        val signature: String,
        val timestampMs: Long = System.currentTimeMillis()
    ) : WsAlphaSignal()

    /**
     * Tick giao dịch trên mint đang nắm.
     * [impliedPriceUsd] null = chưa biết giá.
     */
    data class PositionTradeTick(
        val mint: String,
        val txType: String,
        val solAmount: Double,
        val impliedPriceUsd: Double?,
        val isWhaleDump: Boolean,
        val timestampMs: Long = System.currentTimeMillis()
    ) : WsAlphaSignal()
}
