/*
 * Converts DexTxns to and from a JSON object with keys m5, h1, h6 and h24, and hands each nested
 * object to whatever adapter the Moshi instance supplies for DexTxnWindow. fromJson clears one
 * mask bit for each key it sees and skips unknown keys along with their values. It calls the
 * primary constructor only when all four keys appeared; otherwise it passes the mask to a
 * default-argument constructor that is looked up once and cached. toJson writes the four keys in a
 * fixed order and rejects a null root.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DexTxnsJsonAdapter(moshi : Moshi) : JsonAdapter<DexTxns>() {
  private val options : JsonReader.Options = JsonReader.Options.of("m5", "h1", "h6", "h24")

  private val nullableDexTxnWindowAdapter : JsonAdapter<DexTxnWindow?> = moshi.adapter(DexTxnWindow::class.java,
      emptySet(), "m5")

  /**
   * Volatile so a constructor found on one thread is visible to others; concurrent first calls may
   * each look it up, and storing either result gives the same constructor.
   */
  @Volatile
  private var constructorRef : Constructor<DexTxns>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("DexTxns").append(')')
  }

  override fun fromJson(reader: JsonReader): DexTxns {
    var m5: DexTxnWindow? = null
    var h1: DexTxnWindow? = null
    var h6: DexTxnWindow? = null
    var h24: DexTxnWindow? = null
    // Each bit that stays set marks a property absent from the JSON
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          m5 = nullableDexTxnWindowAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()}
        1 -> {
          h1 = nullableDexTxnWindowAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()}
        2 -> {
          h6 = nullableDexTxnWindowAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()}
        3 -> {
          h24 = nullableDexTxnWindowAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()}
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With all four keys, mask0 is ~0xF = -16; if h6 is absent, bit 2 stays set, mask0 is ~11 =
    // -12, and the fallback runs.
    if (mask0 == 0xF.inv()) {
      return DexTxns(m5, h1, h6, h24)
    } else {
      // Missing properties fall back to their defaults via the synthetic constructor
      val localConstructor: Constructor<DexTxns> = this.constructorRef ?:
          DexTxns::class.java.getDeclaredConstructor(DexTxnWindow::class.java,
          DexTxnWindow::class.java, DexTxnWindow::class.java, DexTxnWindow::class.java,
          Int::class.javaPrimitiveType!!, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
          it }
      return localConstructor.newInstance(m5, h1, h6, h24, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: DexTxns?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("m5")
    nullableDexTxnWindowAdapter.toJson(writer, value_.m5)
    writer.name("h1")
    nullableDexTxnWindowAdapter.toJson(writer, value_.h1)
    writer.name("h6")
    nullableDexTxnWindowAdapter.toJson(writer, value_.h6)
    writer.name("h24")
    nullableDexTxnWindowAdapter.toJson(writer, value_.h24)
    writer.endObject()
  }
}
