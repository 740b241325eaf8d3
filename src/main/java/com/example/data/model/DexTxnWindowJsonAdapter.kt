/*
 * Reads and writes DexTxnWindow as a JSON object with keys buys and sells, and one nullable Int
 * adapter serves both keys. fromJson records which keys appeared in a bit mask. When both keys
 * appeared it calls the primary constructor; otherwise it uses a default-argument constructor
 * found by reflection and cached. toJson writes both keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DexTxnWindowJsonAdapter(moshi : Moshi) : JsonAdapter<DexTxnWindow>() {
  private val options : JsonReader.Options = JsonReader.Options.of("buys", "sells")

  private val nullableIntAdapter : JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "buys")

  @Volatile
  private var constructorRef : Constructor<DexTxnWindow>? = null

  /**
   * Capacity 34 is the exact length: 21 characters for GeneratedJsonAdapter(, 12 for the type name
   * and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("DexTxnWindow").append(')')
  }

  override fun fromJson(reader: JsonReader): DexTxnWindow {
    var buys: Int? = null
    var sells: Int? = null
    // Each bit that stays set marks a property absent from the JSON
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          buys = nullableIntAdapter.fromJson(reader)
          // An explicit JSON null also clears the bit, so buys:null counts as present, which here
          // gives the same null as the default.
          mask0 = mask0 and 0x1.inv()}
        1 -> {
          sells = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()}
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With both keys read, mask0 is -1 and ~1 and ~2 = ~3 = -4; with only buys it is -2, bit 1 is
    // still set, and the fallback runs.
    if (mask0 == 0x3.inv()) {
      return DexTxnWindow(buys, sells)
    } else {
      // Missing properties fall back to their defaults via the synthetic constructor
      val localConstructor: Constructor<DexTxnWindow> = this.constructorRef ?:
          DexTxnWindow::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          Int::class.javaObjectType, Int::class.javaPrimitiveType!!, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it}
      return localConstructor.newInstance(buys, sells, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: DexTxnWindow?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("buys")
    nullableIntAdapter.toJson(writer, value_.buys)
    writer.name("sells")
    nullableIntAdapter.toJson(writer, value_.sells)
    writer.endObject()
  }
}
