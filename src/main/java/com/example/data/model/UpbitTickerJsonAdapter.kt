/*
 * Reads and writes UpbitTicker as a JSON object through Moshi, mapping the keys market,
 * trade_price, signed_change_rate and acc_trade_price_24h onto its four properties. fromJson
 * records in a bit mask which keys appeared. If any key is missing, it builds the object through a
 * reflective constructor that applies UpbitTicker's defaults, and it caches that constructor.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpbitTickerJsonAdapter(moshi: Moshi) : JsonAdapter<UpbitTicker>() {
    /**
     * Index order must match the when branches in fromJson. selectName returns 0 for market
     * through 3 for acc_trade_price_24h, and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("market", "trade_price", "signed_change_rate", "acc_trade_price_24h")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "market")
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "tradePrice")

    /**
     * Set on the first object with missing keys. Concurrent first calls may each do the lookup and
     * store an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<UpbitTicker>? = null

    override fun toString(): String = buildString(33) { append("GeneratedJsonAdapter("); append("UpbitTicker"); append(')') }

    override fun fromJson(reader: JsonReader): UpbitTicker {
        var market: String? = null
        var tradePrice: Double? = null
        var signedChangeRate: Double? = null
        var accTradePrice24h: Double? = null
        // Starts with all bits set, and each key read clears its bit (1, 2, 4, 8). A key that is
        // present with a JSON null still clears its bit, so null is passed instead of the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> { market = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 1.inv() }
                1 -> { tradePrice = nullableDoubleAdapter.fromJson(reader); mask0 = mask0 and 2.inv() }
                2 -> { signedChangeRate = nullableDoubleAdapter.fromJson(reader); mask0 = mask0 and 4.inv() }
                3 -> { accTradePrice24h = nullableDoubleAdapter.fromJson(reader); mask0 = mask0 and 8.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // -16 is -1 with its low four bits cleared, meaning all four keys appeared. For example,
        // market and trade_price alone give -1 & ~1 & ~2 = -4, so bits 4 and 8 stay set.
        if (mask0 == -16) {
            return UpbitTicker(
                market = market,
                tradePrice = tradePrice,
                signedChangeRate = signedChangeRate,
                accTradePrice24h = accTradePrice24h,
            )
        }
        // Some fields were absent: use the synthetic defaults constructor so UpbitTicker's default values apply
        val localConstructor: Constructor<UpbitTicker> = constructorRef ?: UpbitTicker::class.java.getDeclaredConstructor(
            String::class.java,
            Double::class.javaObjectType,
            Double::class.javaObjectType,
            Double::class.javaObjectType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        // Set mask bits tell the constructor which parameters take defaults, and the trailing null
        // fills the marker parameter.
        return localConstructor.newInstance(market, tradePrice, signedChangeRate, accTradePrice24h, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: UpbitTicker?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Keys are written in the same order as options, using the adapters that fromJson reads
        // with.
        writer.beginObject(); writer.name("market"); nullableStringAdapter.toJson(writer, value_.market); writer.name("trade_price"); nullableDoubleAdapter.toJson(writer, value_.tradePrice); writer.name("signed_change_rate"); nullableDoubleAdapter.toJson(writer, value_.signedChangeRate); writer.name("acc_trade_price_24h"); nullableDoubleAdapter.toJson(writer, value_.accTradePrice24h); writer.endObject()
    }
}
