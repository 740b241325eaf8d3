package com.example

// Adapts blacklistToken to one argument; the second parameter keeps its default value.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES") // the function-reference base fixes Function's R as Any?
internal class BlacklistTokenReference(o: Any?) : kotlin.jvm.internal.AdaptedFunctionReference(1, o, com.example.ui.viewmodel.MoonPulseViewModel::class.java, "blacklistToken", "blacklistToken(Lcom/example/data/model/MemecoinMarketItem;Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<com.example.data.model.MemecoinMarketItem, kotlin.Unit> {
    /**
     * Descriptor lists both parameters while arity stays 1, matching the single-argument call made
     * here.
     */
    override fun invoke(p0: com.example.data.model.MemecoinMarketItem): kotlin.Unit { return (receiver as com.example.ui.viewmodel.MoonPulseViewModel).blacklistToken(p0) }
}
