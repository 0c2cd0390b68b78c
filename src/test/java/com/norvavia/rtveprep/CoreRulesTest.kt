/*
 * Plain JVM tests of the core rules. They cover JSON, scoring, exam assembly, exclusions, review
 * scheduling, practice selection, the study plan, streaks, the exam timer, backups, update
 * manifests, licence codes and Markdown. Many assertions compare whole lists of results, so one
 * check covers several cases and a failure shows the case that changed. Random sources use fixed
 * seeds to keep the sampled exams repeatable.
 */
package com.norvavia.rtveprep

import com.norvavia.rtveprep.LearningCore.DAY
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    /**
     * Every test question has four options, topic 1 and option 0 correct unless overridden.
     */
    private fun q(id: String, topic: Int = 1, correct: Int = 0, level: String = "") =
        Question(id, topic, "?", listOf("a", "b", "c", "d"), correct, "", "", level = level)
    private fun rev(due: Long) = ReviewRecord(0, due, reason = "x")
    /**
     * Each invalid-input case must throw IllegalArgumentException.
     */
    private fun fails(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }

    @Test fun miniJsonRoundTripsAndRefusesMalformedText() {
        val value = linkedMapOf<String, Any?>(
            "z" to "q\"\\/\n\t\b\u0001\u2028ñ😀", "a" to listOf(1L, -2.5, 1.0E20, true, false, null, emptyList<Any>()),
            "m" to linkedMapOf("k" to emptyMap<String, Any>()), "n" to 7,
        )
        // Key order survives the round trip, and whole numbers come back as Long, so 7 returns as
        // 7L.
        val back = MiniJson.parseObject(" " + MiniJson.write(value) + "\n")
        assertEquals(listOf("z", "a", "m", "n"), back.keys.toList())
        assertEquals(value + ("n" to 7L), back)
        assertEquals(mapOf("i" to -12L, "d" to 0.5, "e" to 100.0, "u" to "ñ😀/"),
            MiniJson.parseObject("""{"i":-12,"d":0.5,"e":1e2,"u":"\u00f1\ud83d\ude00\/"}"""))
        // Rejected: trailing text, an unterminated string, a bad literal, a top-level array, a
        // leading zero and empty input.
        listOf("{\"a\":1} x", "{\"a\":\"x", "{\"a\":nope}", "[1]", "{\"a\":01}", "")
            .forEach { fails { MiniJson.parseObject(it) } }
    }

    @Test fun scoreTakesAThirdPerWrongAnswer() {
        val qs = listOf(q("1"), q("2", correct = 1), q("3"), q("4"))
        // Question 1 is right, question 2 wrong (0 given, 1 correct), question 3 right and
        // question 4 blank, so Score(2, 1, 1) gives 2 − 1/3 ≈ 1.67 points and does not pass.
        val s = StudyCore.score(qs, mapOf("1" to 0, "2" to 0, "3" to 0))
        assertEquals(listOf(Score(2, 1, 1), 2 - 1 / 3.0, false), listOf(s, s.points, s.passed))
        // Two right with none wrong and two blank passes, although the 1.67 above does not.
        assertTrue(Score(2, 0, 2).passed)
        // 27 − 1/3 = 26.666… prints with a decimal comma as "26,67"; a whole value prints as "27".
        assertEquals("26,67 27", "${Score(27, 1, 0).points.format()} ${27.0.format()}")
        // An answer index of 4 is outside the four options and is rejected.
        fails { StudyCore.score(qs, mapOf("1" to 4)) }
    }

    @Test fun examsBalanceTopicsAndKeepReservesApart(): Unit = with(StudyCore) {
        val pool = (1..5).flatMap { t -> (1..20).map { q("$t-$it", t) } }
        val exam = exam(pool, reserves = true, random = Random(7))
        // 5 topics × 20 questions; with reserves the exam has 72 distinct questions, and the first
        // 60 split evenly as 12 per topic.
        assertEquals(listOf(72, 72), listOf(exam.size, exam.map { it.id }.toSet().size))
        assertEquals(setOf(12), exam.take(60).groupingBy { it.topicId }.eachCount().values.toSet())
        assertEquals(60, exam(pool, reserves = false).size)

        val policy = ExamPolicy("choice", 7, 7, 50, 3, 4, 2, setOf(1))
        val small = (1..4).flatMap { t -> (1..3).map { q("$t-$it", t) } }
        // Topic 1 is the general topic; from 4 topics × 3 questions the exam takes 10 distinct
        // questions, the first three from topic 1.
        val choice = choiceExam(small, policy, Random(3))
        assertEquals(listOf(10, 10), listOf(choice.size, choice.map { it.id }.toSet().size))
        assertTrue(choice.take(3).all { it.topicId == 1 })
        // A general topic with no questions in the pool, or a pool of only 9 questions, is
        // rejected.
        fails { choiceExam(small, policy.copy(generalTopicIds = setOf(9))) }
        fails { choiceExam(small.take(9), policy) }
    }

    @Test fun exclusionsFillFromTheEndUnansweredFirst(): Unit = with(StudyCore) {
        val abc = listOf("a", "b", "c")
        // Filling 2 from the end skips the answered c and takes b, then a.
        assertEquals(setOf("b", "a"), completeExclusions(abc, setOf("c"), emptySet(), 2))
        // a is kept and z, which is not in the list, is dropped; d, the unanswered item from the
        // end, is added; then c, the answered item from the end, fills the third place.
        assertEquals(setOf("a", "d", "c"), completeExclusions(abc + "d", setOf("b", "c"), setOf("z", "a"), 3))
        // An existing set larger than the count is cut down to {a}; asking for 4 of 3 items is
        // rejected.
        assertEquals(setOf("a"), completeExclusions(abc, emptySet(), setOf("a", "b"), 1))
        fails { completeExclusions(abc, emptySet(), emptySet(), 4) }
    }

    @Test fun reviewIntervalsGrowOnlyWithConfidentDelayedSuccess(): Unit = with(LearningCore) {
        var r = record(null, true, false, 2, 0)
        val gaps = mutableListOf<Long>()
        repeat(7) { gaps += (r.due - r.last) / DAY; r = record(r, true, false, 2, r.due) }
        // Reviewing confidently at each due date gives gaps of 1, 3, 7, 14, 30 and 60 days, after
        // which the gap stays at 60.
        assertEquals(listOf(1L, 3, 7, 14, 30, 60, 60), gaps)
        assertTrue(retained(r))
        // Reviewing one day after the last review, before the due date, only increments seen; due
        // and last are unchanged.
        assertEquals(r.copy(seen = r.seen + 1), record(r, true, false, 2, r.last + DAY)) // early: due kept
        val unsure = record(r, true, false, 1, r.due)
        // Confidence 1 at the due date resets the interval field to 0 and sets due to the review
        // time, with reason "insegura".
        assertEquals(ReviewRecord(r.due, r.due, 0, r.seen + 1, "insegura"), unsure)
        assertFalse(retained(unsure))
        assertFalse(retained(ReviewRecord(0, 0, 1, 3, "recordada")))
        // The reason records why an item goes to review: a blank answer, a wrong answer, or a
        // right answer given without self-rating.
        assertEquals(listOf("blanco", "error", "sin autovaloración"), listOf(
            record(null, false, true, null, 5), record(null, false, false, 2, 5),
            record(null, true, false, null, 5)).map { it.reason })
        // A confidence of 3 is outside the accepted range and is rejected.
        fails { record(null, true, false, 3, 0) }
    }

    @Test fun cardsAndPracticePutDueAndUnseenFirst(): Unit = with(PracticeSelect) {
        val records = mapOf("a" to 150L, "b" to 100L, "d" to 10L, "f" to 120L).entries.associate { StudyCards.key(it.key) to rev(it.value) }
        // At time 100, due items come first by due time (d at 10, b at 100), then the unseen c and
        // e, then the not-yet-due f (120) and a (150).
        assertEquals("dbcefa", StudyCards.order("abcdef".map { StudyCard("$it", "", "") }, records, 100).joinToString("") { it.id })

        // "calculo" matches the "aplicacion" filter but not "literal"; "literal" does not match
        // "aplicacion"; an empty filter matches any level.
        assertEquals(listOf(true, false, false, true), listOf("calculo" to "aplicacion", "calculo" to "literal", "literal" to "aplicacion",
            "literal" to "").map { levelMatches(q("1", level = it.first), it.second) })
        val now = 1000L
        val pool = listOf(q("u1"), q("u2"), q("d1"), q("d2"), q("later"), q("x", topic = 2))
        // u1 and u2 are unseen, d1 and d2 are due, "later" is due one unit after now, and x
        // belongs to topic 2.
        val reviews = mapOf("d1" to rev(now), "d2" to rev(now - 5), "later" to rev(now + 1), "x" to rev(0))
        fun ids(list: List<Question>) = list.map { it.id }.toSet()
        repeat(3) { seed ->
            val subset = ids(topicSubset(pool, 3, reviews, now, Random(seed)))
            // For every seed, a 3-question subset holds both unseen questions and never the
            // not-yet-due one.
            assertTrue("$subset", subset.size == 3 && subset.containsAll(setOf("u1", "u2")) && "later" !in subset)
            assertEquals(setOf("d1", "d2", "u1", "u2"), ids(weak(pool, listOf(1), reviews, now, 4, Random(seed))))
        }
        // A null size returns the whole pool, though possibly reordered.
        assertEquals(pool, topicSubset(pool, null, reviews, now).sortedBy { pool.indexOf(it) })
        assertEquals(setOf("u1", "u2"), ids(fresh(pool, reviews)))
    }

    @Test fun planModesAndFigures(): Unit = with(StudyPlan) {
        // The first figure is the exam day minus today (47 − 50 = −3). The mode is "sin-fecha"
        // with no date, "pasado" for a past date, "examen" on the day, "repaso" the day before and
        // "estudio" otherwise.
        assertEquals(PlanResult(null, 120, 5, 0, 0, 2, 5, 10, "sin-fecha"), compute(50, null, 120, 0, 50, 45, 10))
        assertEquals(PlanResult(-3, 0, 0, 0, 0, 0, 0, 1, "pasado"), compute(50, 47, 10, 12, 5, 9, 0))
        assertEquals(listOf(PlanResult(0, 10, 5, 0, 0, 0, 0, 10, "examen"), PlanResult(1, 10, 5, 1, 0, 0, 0, 10, "repaso")),
            listOf(50L, 51L).map { compute(50, it, 10, 0, 5, 0, 10) })
        assertEquals(PlanResult(40, 100, 500, 7, 33, 4, 16, 16, "estudio"), compute(0, 40, 100, 0, 500, 0, 10))
        assertEquals(PlanResult(12, 16, 8, 3, 9, 2, 1, 20, "estudio"), compute(0, 12, 16, 0, 8, 0, 20))
    }

    @Test fun streakPruneAndTopicOrdering(): Unit = with(StudyPlan) {
        val on = DayActivity(questions = 1)
        val days = mapOf(7L to on, 8L to DayActivity(), 9L to on, 10L to DayActivity(cards = 1))
        // Days 9 and 10 are active and day 8 is empty, so the streak is 2. On day 11, with no
        // record yet, it is still 2; on day 12 it is 0.
        assertEquals(listOf(2, 2, 0), listOf(10L, 11L, 12L).map { streak(days, it) })
        // A read section alone counts as activity, so an active day 11 lengthens the streak to 3.
        assertEquals(3, streak(days + (11L to DayActivity(sections = setOf("s"))), 11))
        // With today at 1000, day 600 and the future day 1002 are dropped, leaving 601 and 1001.
        assertEquals(setOf(601L, 1001L), prune(listOf(600L, 601L, 1001L, 1002L).associateWith { on }, 1000).keys)

        fun stat(id: Int, sections: Int, read: Int, answered: Int, correct: Int, questions: Int = 10) =
            TopicStat(id, "T$id", sections, read, answered, correct, questions)
        val stats = listOf(stat(1, 4, 4, 2, 0), stat(2, 4, 2, 0, 0), stat(3, 4, 4, 4, 1), stat(4, 2, 1, 0, 0), stat(5, 0, 0, 10, 9))
        assertEquals(listOf(3, 2, 4), suggestions(stats).map { it.id })
        assertEquals(listOf(3, 2, 4, 5), suggestions(stats, 10).map { it.id })
        // Fewer than 5 answers: the least practised first; then the lowest accuracy. No questions: left out.
        val practice = listOf(stat(1, 1, 1, 10, 9), stat(2, 1, 1, 10, 2), stat(3, 1, 1, 4, 0), stat(4, 1, 1, 0, 0, questions = 0), stat(5, 1, 1, 0, 0))
        // Topics 5 and 3 have fewer than five answers (0 before 4); then topic 2 at 2/10 comes
        // before topic 1 at 9/10; topic 4 has no questions.
        assertEquals(listOf(5, 3, 2, 1), weakTopics(practice, 4))
    }

    @Test fun examTimerCountsDownAndFormats(): Unit = with(ExamTimer) {
        // 60 and 90 minutes are kept, while 45 and −60 both normalise to 0.
        assertEquals(listOf(60, 0, 0, 90), listOf(60, 45, -60, 90).map(ExamTimer::normalizeMinutes))
        // Started at 1 s with a 60 s limit: 30 s remain at 31 s; before the start the full 60 s
        // remains; after the end, 0.
        assertEquals(listOf(30_000L, 60_000L, 0L), listOf(31_000L, 500L, 90_000L).map { remainingMs(1_000, 60_000, it) })
        // Expiry starts exactly at start + limit (61 000 ms, but not 60 999 ms); a limit of 0
        // never expires.
        assertEquals(listOf(true, false, false), listOf(60_000L to 61_000L, 60_000L to 60_999L, 0L to 90_000L).map { expired(1_000, it.first, it.second) })
        // The third argument caps the elapsed time when it is non-zero (199 s becomes 60 s); a
        // start of 0 gives 0.
        assertEquals(listOf(60_000L, 199_000L, 0L), listOf(
            elapsedMs(1_000, 200_000, 60_000), elapsedMs(1_000, 200_000, 0),
            elapsedMs(0, 200_000, 0)))
        // Partial seconds round up: 3 599 001 ms counts as 3 600 s and prints as "1:00:00", and 1
        // ms prints as "00:01".
        assertEquals(listOf("1:00:00", "00:01", "00:00", "01:01"), listOf(3_599_001L, 1L, 0L, 60_001L).map(ExamTimer::clock))
        // Only the two largest units are printed: 90 061 000 ms is 1 day 1 h 1 min 1 s, shown as
        // "1 día 1 h"; 999 ms truncates to "0 s".
        assertEquals(listOf("1 día 1 h", "2 días 0 h", "1 h 01 min", "1 min 1 s", "0 s"),
            listOf(90_061_000L, 2 * DAY, 3_660_000L, 61_999L, 999L).map(ExamTimer::spent))
    }

    @Test fun backupRoundTripsEveryTypeAndRefusesBadFiles(): Unit = with(ProgressBackup) {
        val prefs = mapOf("study-v1" to mapOf("s" to "x\"y", "i" to 5, "l" to 5L, "f" to 0.1f, "b" to true,
            "set" to setOf("b", "a"), "d" to 2.0, "nan" to Float.NaN, "null" to null), "empty" to emptyMap())
        // The Double, NaN and null entries do not survive encode and decode; a set comes back
        // equal whatever its element order.
        assertEquals(mapOf("study-v1" to mapOf("s" to "x\"y", "i" to 5, "l" to 5L, "f" to 0.1f, "b" to true, "set" to setOf("a", "b")),
            "empty" to emptyMap<String, Any>()), decode(encode(prefs, 1, "2.4"), setOf("study-v1", "empty")))

        fun doc(format: String = ProgressBackup.FORMAT, version: Int = 1, prefs: String = """{"study-v1":{"k":{"t":"i","v":1}}}""") =
            """{"format":"$format","version":$version,"prefs":$prefs}"""
        assertEquals(mapOf("study-v1" to mapOf("k" to 1)), decode(doc(), setOf("study-v1")))
        // Each bad document must throw InvalidBackup whose message contains the listed words:
        // wrong format, version 2, an unknown prefs file, a value of the wrong type, oversized
        // text, and text that is not JSON.
        mapOf(doc(format = "otra") to "No es una copia", doc(version = 2) to "Versión", doc(prefs = """{"otro":{}}""") to "desconocidos",
            doc(prefs = """{"study-v1":{"k":{"t":"i","v":"1"}}}""") to "Valor no",
            "{" + " ".repeat(ProgressBackup.MAX_BYTES) + "}" to "demasiado grande", "no json" to "JSON",
        ).forEach { (text, words) ->
            val e = assertThrows(ProgressBackup.InvalidBackup::class.java) { decode(text, setOf("study-v1")) }
            assertTrue(e.message, e.message!!.contains(words))
        }
    }

    @Test fun updateManifestIsCheckedFieldByField(): Unit = with(UpdateManifest) {
        fun manifest(code: String = "10", url: String = "https://vendor.example/a.apk", hash: String = "AB".repeat(32)) =
            """{"versionCode":$code,"versionName":" 2.5 ","apkUrl":"$url","sha256":"$hash","notes":"Mejoras","minVersionCode":9}"""
        val info = parse(manifest())
        // The parsed versionName is trimmed and the hash is lower-cased.
        assertEquals(UpdateInfo(10, "2.5", "https://vendor.example/a.apk", "ab".repeat(32), "Mejoras", 9), info)
        // A missing versionName falls back to the versionCode as text.
        assertEquals("7", parse("""{"versionCode":7,"apkUrl":"https://h/a.apk"}""")!!.versionName)
        // An http URL, a short hash, version code 0 and a code above Int.MAX_VALUE all make parse
        // return null.
        listOf(manifest(url = "http://vendor.example/a.apk"), manifest(hash = "abc"), manifest(code = "0"),
            manifest(code = "2147483648")).forEach { assertNull(it, parse(it)) }
        // An update is available only when its versionCode exceeds the installed one (10 > 9); a
        // null manifest never offers one.
        assertEquals(listOf(true, false, false), listOf(info to 9, info to 10, null to 1).map { available(it.first, it.second) })
        // An update is required when the installed code is below minVersionCode 9.
        assertEquals(listOf(true, false), listOf(8, 9).map { required(info, it) })
    }

    @Test fun licenceCodesRepliesAndDeepLinks(): Unit = with(LicenseCode) {
        val code = "RTVE-AB12-CD34-EF56"
        // Lower case, spaces, en dashes and a missing prefix all normalise to the same code; a
        // missing group or dots as separators give null.
        listOf("rtve-ab12-cd34-ef56", " RTVE AB12 CD34 EF56 ", "RTVE–AB12–CD34–EF56", "ab12cd34ef56")
            .forEach { assertEquals(it, code, normalize(it)) }
        listOf("RTVE-AB12-CD34", "RTVE.AB12.CD34.EF56")
            .forEach { assertNull(it, normalize(it)) }

        assertEquals(ActivationResult.Success(listOf("p" to "s")), parseResponse(201, """{"receipts":[{"payload":"p","signature":"s"}]}"""))
        val replies = listOf(409 to """{"error":"revoked"}""", 200 to """{"error":"invalid_code"}""", 503 to "<html>", 429 to "",
            404 to null, 200 to """{"receipts":[]}""", 200 to "x", 200 to """{"receipts":[{"payload":"p"}]}""")
        val failures = replies.map { (status, body) -> parseResponse(status, body) as ActivationResult.Failure }
        // An error field in the body is used whatever the status. Otherwise 5xx maps to "server",
        // 429 to "rate_limited" and other statuses to "http_" plus the code. An empty list gives
        // "empty", and text that is not JSON or a receipt without a signature gives "malformed".
        assertEquals(listOf("revoked", "invalid_code", "server", "rate_limited", "http_404", "empty", "malformed", "malformed"),
            failures.map { it.error })
        assertTrue(failures.all { it.message == errorMessage(it.error) })

        val web = "/apps/rtve-prep/activar"
        // Arguments are scheme, host, path and code. The custom scheme, or https on the store host
        // with or without www and with the web path, yields the code, or "" when the code is
        // missing or invalid. Another host, another path or plain http yields null.
        assertEquals(listOf(code, code, "", "", null, null, null), listOf(
            listOf("rtveprep", "activar", "", "rtve-ab12-cd34-ef56"), listOf("HTTPS", "vendor.example", web, "ab12cd34ef56"),
            listOf("https", "www.vendor.example", web, null), listOf("rtveprep", "activar", null, "RTVE-XXXX"),
            listOf("https", "other.example", web, code), listOf("https", "vendor.example", "/apps/otra/activar", code),
            listOf("http", "vendor.example", web, code)).map { deepLinkCode(it[0], it[1], it[2], it[3]) })
    }

    @Test fun markdownBlocksInlineAndPlainText(): Unit = with(MarkdownLite) {
        val md = """
            # Uno
            #### Cuatro ##

            - a
            * b
              - c
               más

            1. x
            2) y

            | A | B |
            |---|:-:|
            | 1 |
            | 2 | 3 | 4 |
            > cita
            > dos
            ```kotlin
            val x = 1
            ```
        """.trimIndent()
        // "#" maps to level 2, and "####" is capped at 3 with trailing hashes dropped. "-" and "*"
        // form one list, and a two-space indent gives level 1, with a continuation line appended
        // to it. Ordered items keep their numbers. Short table rows are padded with "" and long
        // ones cut to the header width. Quote lines join with newlines, and the fence language is
        // kept.
        assertEquals(listOf(
            MdBlock.Heading(2, "Uno"), MdBlock.Heading(3, "Cuatro"),
            MdBlock.ListItems(listOf(MdItem("a", 0, null), MdItem("b", 0, null), MdItem("c más", 1, null))),
            MdBlock.ListItems(listOf(MdItem("x", 0, 1), MdItem("y", 0, 2))),
            MdBlock.Table(listOf("A", "B"), listOf(listOf("1", ""), listOf("2", "3"))),
            MdBlock.Quote("cita\ndos"), MdBlock.Code("val x = 1", "kotlin"),
        ), parse(md))
        // "**" toggles bold, a backtick span is code with no bold inside it, and an unmatched "**"
        // stays literal text.
        assertEquals(listOf(MdSpan("a ", false, false), MdSpan("b", true, false), MdSpan(" ", false, false),
            MdSpan("c**", false, true), MdSpan(" **d", false, false)), inline("a **b** `c**` **d"))
        // Legal text splits on blank or whitespace-only lines, including CRLF ones, keeps single
        // newlines and leaves its Markdown as written.
        assertEquals(listOf("**Art. 1**", "Art. 2\nsigue", "Art. 3"),
            Section("l", "L", "**Art. 1**\r\n\r\nArt. 2\nsigue\n  \nArt. 3\n", "legal").paragraphs)
        // In "md" sections each heading becomes its own paragraph, and heading marks and bold
        // markers are stripped.
        assertEquals(listOf("Título.", "¿Qué?", "Nota:", "Texto b."),
            Section("s", "S", "# Título\n## ¿Qué?\n### Nota:\n\nTexto **b**.", "md").paragraphs)
    }
}
