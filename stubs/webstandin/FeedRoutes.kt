// Stand-in for the social and news feeds (Reddit listings, Google News RSS search, CryptoCompare news,
// the alternative.me fear & greed index): answers built from the data file's posts and tokens.
package standin

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * A news-search query as Google News reads it: words and "quoted phrases" are all required, OR
 * between two terms makes either do, parentheses group, site:host matches the post's link.
 */
class SearchQuery(q: String) {
    private val tokens: List<String> = Regex("\"[^\"]*\"|\\(|\\)|[^\\s()\"]+").findAll(q).map { it.value }.toList()
    private var pos = 0
    private val root: (String, String) -> Boolean = parseAnd()

    fun matches(text: String, url: String): Boolean = tokens.isEmpty() || root(text.lowercase(), url.lowercase())

    private fun parseAnd(): (String, String) -> Boolean {
        val parts = ArrayList<(String, String) -> Boolean>()
        while (pos < tokens.size && tokens[pos] != ")") parts += parseOr()
        return { t, u -> parts.all { it(t, u) } }
    }

    private fun parseOr(): (String, String) -> Boolean {
        val alts = arrayListOf(parseAtom())
        while (pos < tokens.size && tokens[pos] == "OR") { pos++; if (pos < tokens.size && tokens[pos] != ")") alts += parseAtom() }
        return { t, u -> alts.any { it(t, u) } }
    }

    private fun parseAtom(): (String, String) -> Boolean {
        val tok = tokens[pos++]
        if (tok == "(") {
            val inner = parseAnd()
            if (pos < tokens.size && tokens[pos] == ")") pos++
            return inner
        }
        // A leading minus stays part of the term, so "-word" is required as written. Google News
        // treats a leading minus as an exclusion.
        val term = tok.trim('"').lowercase()
        return when {
            term.startsWith("site:") -> { val host = term.removePrefix("site:"); { _, u -> u.contains(host) } }
            term.isEmpty() || term == "or" -> { _, _ -> true }
            else -> { t, _ -> t.contains(term) }
        }
    }
}

class FeedRoutes(private val data: StandInData, private val market: MarketRoutes) {
    private fun now() = System.currentTimeMillis()

    private fun redditJson(p: Post) = mapOf("kind" to "t3", "data" to mapOf(
        "id" to p.id, "name" to "t3_${p.id}", "title" to p.title, "selftext" to p.text, "subreddit" to p.subreddit, "score" to p.score, "ups" to p.score,
        "num_comments" to p.comments, "created_utc" to p.createdMs / 1000.0,
        "permalink" to "/r/${p.subreddit}/comments/${p.id}/${p.title.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').take(50)}/",
        "url" to p.url.ifEmpty { "https://www.reddit.com/r/${p.subreddit}/comments/${p.id}/" },
        "author" to (p.raw["author"].str() ?: "[deleted]"),
    ))

    /**
     * The "after" cursor is always null here, so a client cannot page past the first `limit`
     * posts. Reddit fills it with a cursor while more posts follow.
     */
    private fun listing(posts: List<Post>, limit: Int) = Resp.json(mapOf("kind" to "Listing", "data" to mapOf(
        "after" to null, "before" to null, "dist" to minOf(posts.size, limit), "children" to posts.take(limit).map { redditJson(it) })))

    /** Reddit's hot rank: score's order of magnitude plus time (one order per 12.5 hours). */
    private fun hot(p: Post): Double = Math.log10(maxOf(Math.abs(p.score), 1).toDouble()) * Math.signum(p.score.toDouble()) + p.createdMs / 45_000_000.0

    fun reddit(r: Req): Resp? {
        val seg = r.url.pathSegments.filter { it.isNotEmpty() }
        val limit = (r.q("limit")?.toIntOrNull() ?: 25).coerceIn(1, 100)
        val posts = data.posts.filter { it.source == "reddit" }
        // "top" ranks all posts here and ignores the `t` time window that Reddit applies. Search
        // sorts such as "relevance" and "comments" fall through to the hot rank.
        fun sorted(list: List<Post>, sort: String) = when (sort) {
            "new" -> list.sortedByDescending { it.createdMs }
            "top" -> list.sortedByDescending { it.score }
            "rising" -> list.sortedByDescending { it.score / maxOf(1.0, (now() - it.createdMs) / 3_600_000.0) }
            else -> list.sortedByDescending { hot(it) }
        }
        val last = seg.lastOrNull()?.removeSuffix(".json") ?: return null
        return when {
            seg.size >= 2 && seg[0] == "r" -> {
                val subs = seg[1].split('+').map { it.lowercase() }
                val inSubs = posts.filter { p -> "all" in subs || "popular" in subs || p.subreddit.lowercase() in subs }
                when {
                    seg.size == 2 || (seg.size == 3 && last in setOf("hot", "new", "top", "rising")) -> listing(sorted(inSubs, if (seg.size == 3) last else "hot"), limit)
                    seg.size == 3 && last == "search" -> {
                        val q = SearchQuery(r.q("q").orEmpty())
                        listing(sorted(inSubs.filter { q.matches(it.title + " " + it.text, it.url) }, r.q("sort") ?: "relevance"), limit)
                    }
                    else -> null
                }
            }
            seg.size == 1 && last == "search" -> {
                val q = SearchQuery(r.q("q").orEmpty())
                listing(sorted(posts.filter { q.matches(it.title + " " + it.text, it.url) }, r.q("sort") ?: "relevance"), limit)
            }
            seg.size == 1 && last in setOf("hot", "new", "top", "rising") -> listing(sorted(posts, last), limit)
            else -> null
        }
    }

    private val rfc1123 = DateTimeFormatter.RFC_1123_DATE_TIME

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Google News search RSS: the file's news posts that match the query, newest first. */
    fun googleNews(r: Req): Resp? {
        if (r.path != "/rss/search") return null
        val q = r.q("q").orEmpty()
        val query = SearchQuery(q)
        val items = data.posts.filter { it.source != "reddit" && query.matches(it.title + " " + it.text + " " + it.publisher, it.url) }
            .sortedByDescending { it.createdMs }.take(100)
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>")
        sb.append("<generator>NFE/5.0</generator><title>\"${xml(q)}\" - Google News</title><link>https://news.google.com/search?q=${xml(q)}</link>")
        sb.append("<language>${xml(r.q("hl") ?: "en-US")}</language><lastBuildDate>${rfc1123.format(ZonedDateTime.now(ZoneOffset.UTC))}</lastBuildDate>")
        for (p in items) {
            val link = p.url.ifEmpty { "https://news.google.com/rss/articles/${p.id}" }
            sb.append("<item><title>${xml(p.title)} - ${xml(p.publisher)}</title><link>${xml(link)}</link><guid isPermaLink=\"false\">${xml(p.id)}</guid>")
            sb.append("<pubDate>${rfc1123.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(p.createdMs), ZoneOffset.UTC))}</pubDate>")
            sb.append("<description>${xml(p.text.ifEmpty { p.title })}</description><source url=\"${xml(p.url.substringBefore("/", "").ifEmpty { p.url })}\">${xml(p.publisher)}</source></item>")
        }
        sb.append("</channel></rss>")
        return Resp.text(sb.toString(), "application/xml; charset=utf-8")
    }

    fun cryptoCompare(r: Req): Resp? {
        // Query parameters such as `categories` and `lang` are ignored, and the newest 50 posts
        // come back regardless. The real endpoint filters by them.
        if (r.path != "/data/v2/news/") return null
        val news = data.posts.filter { it.source != "reddit" }.sortedByDescending { it.createdMs }.take(50).map { p ->
            mapOf("id" to p.id, "guid" to p.url, "published_on" to p.createdMs / 1000, "imageurl" to "", "title" to p.title, "url" to p.url,
                "body" to p.text, "tags" to "", "lang" to "EN", "upvotes" to "0", "downvotes" to "0", "categories" to p.categories.ifEmpty { "Market" },
                "source" to p.publisher.lowercase().replace(' ', '_'), "source_info" to mapOf("name" to p.publisher, "img" to "", "lang" to "EN"))
        }
        return Resp.json(mapOf("Type" to 100, "Message" to "News list successfully returned", "Promoted" to emptyList<Any>(), "Data" to news,
            "RateLimit" to emptyMap<String, Any>(), "HasWarning" to false))
    }

    /** Fear & greed: the file's value, else 50 moved by twice the file's market-cap change over 24h. */
    fun fearGreed(r: Req): Resp? {
        // Only one day's entry is ever returned because the `limit` parameter is ignored. The
        // alternative.me API reads `limit` to return several days.
        if (r.path != "/fng/") return null
        val v = data.fearGreed ?: (50 + 2 * market.marketChange24h()).toInt().coerceIn(0, 100)
        val label = when { v < 25 -> "Extreme Fear"; v < 45 -> "Fear"; v <= 55 -> "Neutral"; v < 75 -> "Greed"; else -> "Extreme Greed" }
        val now = now()
        return Resp.json(mapOf("name" to "Fear and Greed Index", "data" to listOf(mapOf("value" to v.toString(), "value_classification" to label,
            "timestamp" to (now / 86_400_000 * 86_400).toString(), "time_until_update" to (86_400 - (now / 1000) % 86_400).toString())),
            "metadata" to mapOf("error" to null)))
    }
}
