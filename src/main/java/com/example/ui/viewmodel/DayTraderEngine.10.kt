package com.example.ui.viewmodel

import com.example.data.model.MemecoinMarketItem
import java.util.Locale

// Picks a narrative label for a token by checking keyword matches against its symbol, name and DEX id.
class DayTraderEngine {

    /**
     * Keyword-based narrative classification; the first matching category wins.
     */
    fun classifyTokenNarrative(token: MemecoinMarketItem): String {
        // Locale.US keeps lowercasing the same on every device; a Turkish default locale would
        // turn "I" into a dotless i and miss keywords. The DEX id is part of the text searched, so
        // it alone can decide the category.
        val hay = "${token.symbol} ${token.name} ${token.dexId}".lowercase(Locale.US)
        
        // Matching is by plain substring, not whole word, and the first matching branch wins. For
        // example, "BONKAI" contains "ai", so it lands in AI & Agents before the "bonk" check is
        // reached. Reordering branches changes results.
        return when {
            hay.contains("ai") || hay.contains("gpt") || hay.contains("agent") || hay.contains("bot") || 
            hay.contains("neural") || hay.contains("llm") || hay.contains("claw") || 
            hay.contains("grok") || hay.contains("claude") || hay.contains("compute") || hay.contains("agi") ->
                "AI & Agents"
                
            hay.contains("twitch") || hay.contains("stream") || hay.contains("kick") || hay.contains("live") || 
            hay.contains("vod") || hay.contains("gamer") || hay.contains("play") || hay.contains("gg") || 
            hay.contains("esport") || hay.contains("discord") ->
                "Twitch & Streamer"
                
            hay.contains("trump") || hay.contains("maga") || hay.contains("biden") || hay.contains("elon") ||
            hay.contains("musk") || hay.contains("doge") || hay.contains("gov") || hay.contains("usa") ||
            hay.contains("politi") || hay.contains("senate") || hay.contains("tariff") ->
                "Political & Viral News"
                
            hay.contains("cat") || hay.contains("dog") || hay.contains("wif") || hay.contains("bonk") || 
            hay.contains("pepe") || hay.contains("frog") || hay.contains("shib") || hay.contains("pup") || 
            hay.contains("bear") || hay.contains("bull") || hay.contains("pengu") || hay.contains("pnut") || 
            hay.contains("squirrel") || hay.contains("hippo") || hay.contains("moo") || hay.contains("monkey") || 
            hay.contains("ape") || hay.contains("wolf") || hay.contains("fox") || hay.contains("duck") || 
            hay.contains("goat") || hay.contains("popcat") ->
                "Animal & Mascot Meme"
                
            // Short keys such as "fi", "ray" and "sol" match inside many unrelated words, so this
            // branch catches much of what reaches it.
            hay.contains("swap") || hay.contains("fi") || hay.contains("perp") || hay.contains("dex") || 
            hay.contains("yield") || hay.contains("lend") || hay.contains("stake") || hay.contains("jup") || 
            hay.contains("ray") || hay.contains("jto") || hay.contains("pyth") || hay.contains("drift") || 
            hay.contains("vault") || hay.contains("sol") || hay.contains("btc") || hay.contains("eth") || 
            hay.contains("rwa") ->
                "DeFi & Infrastructure"
                
            hay.contains("xmas") || hay.contains("santa") || hay.contains("valentine") || hay.contains("halloween") ||
            hay.contains("lunar") || hay.contains("dragon") || hay.contains("spring") || hay.contains("summer") ||
            hay.contains("olympic") || hay.contains("worldcup") ->
                "Seasonal Catalyst"
                
            else -> "CT Viral Culture"
        }
    }

}
