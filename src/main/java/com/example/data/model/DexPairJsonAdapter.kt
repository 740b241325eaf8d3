/*
 * Converts DexPair objects to and from JSON objects with seventeen optional keys. fromJson walks
 * the object once and sends each key, by its index in the options table, to a delegate adapter for
 * that field's type, clearing one mask bit per key seen and skipping unknown keys. When the object
 * ends, the mask picks the plain constructor if every key appeared, or else a default-arguments
 * constructor that is found by reflection and cached after first use. toJson writes the same keys
 * in the same order and hands nested objects such as tokens, volume and boosts to their own
 * adapters.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A `JsonAdapter<DexPair>` optimized with Moshi's code-generated JSON adapters.
 */
@Suppress("RedundantVisibilityModifier", "UNUSED_PARAMETER")
public class DexPairJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DexPair>() {
  /**
   * 29 is the exact length of "GeneratedJsonAdapter(DexPair)".
   */
  public override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("DexPair").append(')')
    }

  /**
   * selectName returns a key's position in this list, and both the when branches and the mask bits
   * in fromJson depend on that position, so reordering or inserting names means renumbering both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("chainId", "dexId", "url",
      "pairAddress", "baseToken", "quoteToken", "priceNative", "priceUsd", "txns", "volume",
      "priceChange", "liquidity", "fdv", "marketCap", "pairCreatedAt", "info", "boosts")

  /**
   * One delegate is shared by chainId, dexId, url, pairAddress, priceNative and priceUsd.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "chainId")

  /**
   * Shared by baseToken and quoteToken.
   */
  private val nullableDexTokenInfoAdapter: JsonAdapter<DexTokenInfo?> =
      moshi.adapter<DexTokenInfo?>(DexTokenInfo::class.java, emptySet(), "baseToken")

  private val nullableDexTxnsAdapter: JsonAdapter<DexTxns?> = moshi.adapter<DexTxns?>(DexTxns::class.java,
      emptySet(), "txns")

  private val nullableDexVolumeAdapter: JsonAdapter<DexVolume?> =
      moshi.adapter<DexVolume?>(DexVolume::class.java, emptySet(), "volume")

  private val nullableDexPriceChangeAdapter: JsonAdapter<DexPriceChange?> =
      moshi.adapter<DexPriceChange?>(DexPriceChange::class.java, emptySet(), "priceChange")

  private val nullableDexLiquidityAdapter: JsonAdapter<DexLiquidity?> =
      moshi.adapter<DexLiquidity?>(DexLiquidity::class.java, emptySet(), "liquidity")

  /**
   * Shared by fdv and marketCap.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter<Double?>(Double::class.javaObjectType,
      emptySet(), "fdv")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(Long::class.javaObjectType,
      emptySet(), "pairCreatedAt")

  private val nullableDexInfoAdapter: JsonAdapter<DexInfo?> = moshi.adapter<DexInfo?>(DexInfo::class.java,
      emptySet(), "info")

  private val nullableDexPairBoostsAdapter: JsonAdapter<DexPairBoosts?> =
      moshi.adapter<DexPairBoosts?>(DexPairBoosts::class.java, emptySet(), "boosts")

  /**
   * Holds the default-arguments constructor after its first lookup. It is volatile so that a
   * reference stored by one thread is seen by the others, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<DexPair>? = null

  public override fun fromJson(reader: JsonReader): DexPair? {
    var chainId: String? = null
    var dexId: String? = null
    var url: String? = null
    var pairAddress: String? = null
    var baseToken: DexTokenInfo? = null
    var quoteToken: DexTokenInfo? = null
    var priceNative: String? = null
    var priceUsd: String? = null
    var txns: DexTxns? = null
    var volume: DexVolume? = null
    var priceChange: DexPriceChange? = null
    var liquidity: DexLiquidity? = null
    var fdv: Double? = null
    var marketCap: Double? = null
    var pairCreatedAt: Long? = null
    var info: DexInfo? = null
    var boosts: DexPairBoosts? = null
    // Each of the low 17 bits stands for one key, with bit n matching options index n. A bit is
    // cleared when its key is read, including when the value is JSON null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A key that appears twice is read twice, and the later value replaces the earlier one.
      when (reader.selectName(options)) {
        0 -> {
          chainId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          dexId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          url = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          pairAddress = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          baseToken = nullableDexTokenInfoAdapter.fromJson(reader)
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          quoteToken = nullableDexTokenInfoAdapter.fromJson(reader)
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          priceNative = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (64.inv())
        }
        7 -> {
          priceUsd = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (128.inv())
        }
        8 -> {
          txns = nullableDexTxnsAdapter.fromJson(reader)
          mask0 = mask0 and (256.inv())
        }
        9 -> {
          volume = nullableDexVolumeAdapter.fromJson(reader)
          mask0 = mask0 and (512.inv())
        }
        10 -> {
          priceChange = nullableDexPriceChangeAdapter.fromJson(reader)
          mask0 = mask0 and (1024.inv())
        }
        11 -> {
          liquidity = nullableDexLiquidityAdapter.fromJson(reader)
          mask0 = mask0 and (2048.inv())
        }
        12 -> {
          fdv = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (4096.inv())
        }
        13 -> {
          marketCap = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (8192.inv())
        }
        14 -> {
          pairCreatedAt = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (16384.inv())
        }
        15 -> {
          info = nullableDexInfoAdapter.fromJson(reader)
          mask0 = mask0 and (32768.inv())
        }
        16 -> {
          // boosts goes through the DexPairBoosts adapter, so that adapter's own mask logic
          // applies to the nested object.
          boosts = nullableDexPairBoostsAdapter.fromJson(reader)
          mask0 = mask0 and (65536.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffe0000 is -1 with bits 0 through 16 cleared, which means all 17 keys were present. For
    // example, JSON carrying only chainId and url leaves mask0 at 0xFFFFFFFA, so it falls through
    // to the reflective path.
    if (mask0 == 0xfffe0000.toInt()) {
      return DexPair(
          chainId = chainId,
          dexId = dexId,
          url = url,
          pairAddress = pairAddress,
          baseToken = baseToken,
          quoteToken = quoteToken,
          priceNative = priceNative,
          priceUsd = priceUsd,
          txns = txns,
          volume = volume,
          priceChange = priceChange,
          liquidity = liquidity,
          fdv = fdv,
          marketCap = marketCap,
          pairCreatedAt = pairCreatedAt,
          info = info,
          boosts = boosts
      )
    }
    var localConstructor: Constructor<DexPair>? = this.constructorRef
    if (localConstructor == null) {
      // The parameter list is the 17 field types in declaration order, followed by the Int mask
      // and the marker type that Kotlin adds to constructors with default arguments. Any mismatch
      // here throws NoSuchMethodException on first use.
      localConstructor = DexPair::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, DexTokenInfo::class.java, DexTokenInfo::class.java,
          String::class.java, String::class.java, DexTxns::class.java, DexVolume::class.java,
          DexPriceChange::class.java, DexLiquidity::class.java, Double::class.javaObjectType,
          Double::class.javaObjectType, Long::class.javaObjectType, DexInfo::class.java,
          DexPairBoosts::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    // Set bits in mask0 tell that constructor which parameters to replace with their declared
    // defaults, and the trailing null fills the marker slot.
    return localConstructor.newInstance(
      chainId,
      dexId,
      url,
      pairAddress,
      baseToken,
      quoteToken,
      priceNative,
      priceUsd,
      txns,
      volume,
      priceChange,
      liquidity,
      fdv,
      marketCap,
      pairCreatedAt,
      info,
      boosts,
      mask0,
      null
    )
  }

  /**
   * Writes every key in the options order. How a null property is emitted is left to the delegate
   * adapters and the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: DexPair?) {
    if (value_ == null) {
      // A null DexPair is rejected here, so callers that need null output use this adapter's
      // nullSafe wrapper.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("chainId")
    nullableStringAdapter.toJson(writer, value_.chainId)
    writer.name("dexId")
    nullableStringAdapter.toJson(writer, value_.dexId)
    writer.name("url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.name("pairAddress")
    nullableStringAdapter.toJson(writer, value_.pairAddress)
    writer.name("baseToken")
    nullableDexTokenInfoAdapter.toJson(writer, value_.baseToken)
    writer.name("quoteToken")
    nullableDexTokenInfoAdapter.toJson(writer, value_.quoteToken)
    writer.name("priceNative")
    nullableStringAdapter.toJson(writer, value_.priceNative)
    writer.name("priceUsd")
    nullableStringAdapter.toJson(writer, value_.priceUsd)
    writer.name("txns")
    nullableDexTxnsAdapter.toJson(writer, value_.txns)
    writer.name("volume")
    nullableDexVolumeAdapter.toJson(writer, value_.volume)
    writer.name("priceChange")
    nullableDexPriceChangeAdapter.toJson(writer, value_.priceChange)
    writer.name("liquidity")
    nullableDexLiquidityAdapter.toJson(writer, value_.liquidity)
    writer.name("fdv")
    nullableDoubleAdapter.toJson(writer, value_.fdv)
    writer.name("marketCap")
    nullableDoubleAdapter.toJson(writer, value_.marketCap)
    writer.name("pairCreatedAt")
    nullableLongAdapter.toJson(writer, value_.pairCreatedAt)
    writer.name("info")
    nullableDexInfoAdapter.toJson(writer, value_.info)
    writer.name("boosts")
    nullableDexPairBoostsAdapter.toJson(writer, value_.boosts)
    writer.endObject()
  }
}
