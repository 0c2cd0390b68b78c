/*
 * Android ViewModel that holds the study app's Compose state and persists it in SharedPreferences.
 * Catalog choices live in a shared catalog file, while each specialty's progress, open quiz and
 * settings live in their own file chosen by rolePrefs. Switching convocation or role persists the
 * old file, swaps prefs and reloads everything through reloadRole. Statistics are derivedStateOf
 * values recomputed from history, reviews and the reviewNow clock snapshot. Actions change state,
 * then call save with only the preference groups they touched, and quiz actions replace an
 * immutable QuizSession through copy.
 */
package com.norvavia.rtveprep

import org.json.JSONArray
import org.json.JSONObject
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import java.util.UUID
import kotlin.math.min

/**
 * Reads every element as an object; a non-object element throws, and the loaders below catch that
 * through runCatching.
 */
internal fun JSONArray.objects(): List<JSONObject> {
    return (0 until length()).map(::getJSONObject)
}

internal fun JSONArray.strings(): List<String> {
    return (0 until length()).map(::getString)
}

/**
 * Preference files are named from preferenceName, so a different name gives a separate set of
 * progress. A non-null injectedAccess replaces the AccessStore as the source of granted products.
 */
class StudyModel @JvmOverloads constructor(
    application: Application,
    preferenceName: String = "study-v1",
    injectedAccess: AccessSource? = null,
) : AndroidViewModel(application) {
    private val app = application
    private val preferenceBase = preferenceName
    /**
     * Holds only the convocation and role choices, which every specialty shares, unlike prefs,
     * which is swapped per role.
     */
    private val catalogPrefs = application.getSharedPreferences("catalog-$preferenceName", Context.MODE_PRIVATE)
    val repository = CatalogRepository(application.assets)
    val convocations = repository.convocations
    var selectedConvocation by mutableStateOf(
        catalogPrefs.getString("convocation", repository.defaultConvocationId) ?: repository.defaultConvocationId
    ); private set
    /**
     * Looks up the role saved for the selected convocation, then the last role saved anywhere,
     * then the convocation's default. convocation is a getter, so it already reflects
     * selectedConvocation.
     */
    var selectedRole by mutableStateOf(
        catalogPrefs.getString("role-${convocation.id}", catalogPrefs.getString("role", convocation.defaultSpecialtyId))
            ?: convocation.defaultSpecialtyId
    ); private set
    val accessStore = AccessStore(application, repository.productIds)
    private val access: AccessSource = injectedAccess ?: accessStore
    var grantedProducts by mutableStateOf(access.products()); private set
    val comingSoonText = "Disponible próximamente; te avisaremos en avisos-demo.example"
    var betaContentReview by mutableStateOf(false); private set
    /**
     * Assigned in the first init block, which must stay above the property initializers that read
     * prefs. rolePrefs needs selectedRole, so it cannot run earlier.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Pair of topics and questions for the starting specialty; reloadRole replaces both on every
     * switch.
     */
    private val initialContent = repository.content(specialty)
    var topics by mutableStateOf(initialContent.first); private set
    var questions by mutableStateOf(initialContent.second); private set
    /**
     * Lookup tables derived from topics and questions by buildIndex; they go stale unless
     * buildIndex runs after every content change.
     */
    private var questionsById = emptyMap<String, Question>()
    var questionsByTopic = emptyMap<Int, List<Question>>(); private set
    private var demoIds = emptySet<String>()
    private var sectionsById = emptyMap<String, SectionLocation>()
    var allSections = emptyList<Section>(); private set

    /**
     * buildIndex must run before reviews and quiz are loaded, because both loaders drop ids
     * missing from questionsById.
     */
    init {
        prefs = rolePrefs()
        buildIndex()
    }
    var screen by mutableStateOf("convocations"); private set
    var topicId by mutableStateOf(prefs.getInt("topic", 1)); private set
    var legalMode by mutableStateOf(prefs.getBoolean("legalMode", false)); private set
    var sectionIndex by mutableStateOf(prefs.getInt("section", 0)); private set
    var fontSize by mutableStateOf(prefs.getFloat("font", 18f).coerceIn(14f, 28f)); private set
    var theme by mutableStateOf(prefs.getString("theme", "system") ?: "system"); private set
    var readIds by mutableStateOf(prefs.getStringSet("read", emptySet())!!.toSet()); private set
    var bookmarks by mutableStateOf(prefs.getStringSet("bookmarks", emptySet())!!.toSet()); private set
    var vitalStars by mutableStateOf(prefs.getStringSet("vitals", emptySet())!!.toSet()); private set
    var wrongIds by mutableStateOf(prefs.getStringSet("wrong", emptySet())!!.toSet()); private set
    var highlights by mutableStateOf(prefs.getStringSet("highlights", emptySet())!!.toSet()); private set
    var notes by mutableStateOf(loadNotes()); private set
    /**
     * loadReviews reads wrongIds, so wrongIds must be initialized above this property.
     */
    var reviews by mutableStateOf(loadReviews()); private set
    var cardReviews by mutableStateOf(loadCardReviews()); private set
    var activity by mutableStateOf(loadActivity()); private set
    var history by mutableStateOf(loadHistory()); private set
    var quiz by mutableStateOf(loadQuiz()); private set
    var examMinutes by mutableStateOf(ExamTimer.normalizeMinutes(prefs.getInt("examMinutes", 0))); private set
    /**
     * A negative stored day, including the -1 default, means no exam day is set.
     */
    var examDay by mutableStateOf(prefs.getLong("planExamDay", -1L).takeIf { it >= 0 }); private set
    /**
     * A stored goal outside StudyPlan.dailyGoals falls back to 20.
     */
    var dailyGoal by mutableStateOf(prefs.getInt("planGoal", 20).takeIf { it in StudyPlan.dailyGoals } ?: 20); private set
    var levelFilter by mutableStateOf(prefs.getString("levelFilter", "") ?: ""); private set
    var writeError by mutableStateOf(false); private set
    var flash by mutableStateOf<String?>(null); private set
    var readerReturn by mutableStateOf<String?>(null); private set
    var cardsReturn by mutableStateOf<String?>(null); private set
    /**
     * Each card is paired with its topic id, so a deck can mix topics, as openDueCards builds it.
     */
    var cardDeck by mutableStateOf<List<Pair<Int, StudyCard>>>(emptyList()); private set
    var cardDeckTitle by mutableStateOf(""); private set
    var cardPosition by mutableStateOf(0); private set

    /**
     * Runs after every persisted value is loaded. A stale topic id falls back to the first topic,
     * and the section index is clamped to the active list. checkTimer may finish an expired
     * restored quiz, so everything finishQuiz reads must be initialized before this block.
     */
    init {
        if (topics.none { it.id == topicId }) topicId = topics.first().id
        sectionIndex = sectionIndex.coerceIn(0, currentSections.lastIndex)
        checkTimer()
    }
    /**
     * Clock snapshot for due checks. The derived values below see newly due items only after
     * refreshReviewTime, which navigate calls.
     */
    var reviewNow by mutableStateOf(System.currentTimeMillis()); private set

    /**
     * Only questions with a review record can be due, and accessibility is rechecked so locked
     * questions stay out.
     */
    val dueQuestions by derivedStateOf { questions.filter { val r = reviews[it.id]; r != null && r.due <= reviewNow && questionAccessible(it) } }
    val retainedCount by derivedStateOf { reviews.values.count(LearningCore::retained) }

    /**
     * Counts per topic as [correct, wrong, blank] over every stored attempt, so a question
     * answered in three attempts counts three times. Example: an attempt with a correct answer to
     * a and no answer to b, both in topic 1, gives topic 1 Score(1, 0, 1). Ids no longer in the
     * bank are skipped.
     */
    val topicScores by derivedStateOf {
        val result = HashMap<Int, IntArray>()
        history.forEach { attempt -> attempt.questionIds.forEach { id ->
            val question = questionsById[id] ?: return@forEach
            val values = result.getOrPut(question.topicId) { IntArray(3) }
            when { attempt.answers[id] == null -> values[2]++; attempt.answers[id] != question.correct -> values[1]++; else -> values[0]++ }
        } }
        result.mapValues { (_, values) -> Score(values[0], values[1], values[2]) }
    }
    /**
     * Per topic: reviewed questions, how many LearningCore.retained accepts, and how many sit in
     * wrongIds, passed to TopicReview in that order.
     */
    val topicReviews by derivedStateOf {
        val result = HashMap<Int, IntArray>()
        reviews.forEach { (id, review) ->
            val topic = questionsById[id]?.topicId ?: return@forEach
            val values = result.getOrPut(topic) { IntArray(3) }
            values[0]++; if (LearningCore.retained(review)) values[1]++
        }
        wrongIds.forEach { id -> val topic = questionsById[id]?.topicId ?: return@forEach; result.getOrPut(topic) { IntArray(3) }[2]++ }
        result.mapValues { (_, values) -> TopicReview(values[0], values[1], values[2]) }
    }
    /**
     * Lists only accessible topics. Answered is correct plus wrong, so blanks do not count, and
     * the question total counts only accessible questions.
     */
    val topicStats by derivedStateOf {
        topics.filter { topicAccessible(it.id) }.map { topic ->
            val score = topicResults(topic.id)
            TopicStat(
                topic.id, topic.title, topic.sections.size, topic.sections.count { it.id in readIds },
                score.correct + score.wrong, score.correct, questionsByTopic[topic.id]?.count(::questionAccessible) ?: 0
            )
        }
    }
    /**
     * A card with no review is fresh, a reviewed card due by reviewNow is due, and any other card
     * only adds to the total.
     */
    val cardSummary by derivedStateOf {
        var due = 0; var fresh = 0; var total = 0
        topics.filter { topicAccessible(it.id) }.forEach { topic ->
            StudyCards.forTopic(topic).forEach { card ->
                total++
                val review = cardReviews[StudyCards.key(card.id)]
                when {
                    review == null -> fresh++
                    review.due <= reviewNow -> due++
                }
            }
        }
        CardSummary(due, fresh, total)
    }
    /**
     * Section totals cover every topic's regular sections whatever the access. Question totals
     * count only accessible questions, and the reviewed count only accessible reviewed ones still
     * in the bank.
     */
    val plan by derivedStateOf {
        StudyPlan.compute(
            today(), examDay, topics.sumOf { it.sections.size }, topics.sumOf { topic -> topic.sections.count { it.id in readIds } },
            questions.count(::questionAccessible), reviews.keys.count { questionsById[it]?.let(::questionAccessible) == true }, dailyGoal
        )
    }
    /**
     * An unknown saved id falls back to the repository default; first throws if that default is
     * missing too.
     */
    val convocation: Convocation get() = convocations.firstOrNull { it.id == selectedConvocation } ?: convocations.first { it.id == repository.defaultConvocationId }
    val specialties: List<Specialty> get() = convocation.specialties
    /**
     * A role not offered by this convocation falls back to its default specialty.
     */
    val specialty: Specialty get() = specialties.firstOrNull { it.id == selectedRole } ?: specialties.first { it.id == convocation.defaultSpecialtyId }

    /**
     * A specialty is unlocked either by its own product or by the convocation's pack product when
     * the pack lists it; without a pack, only the first case applies.
     */
    fun specialtyUnlocked(target: Specialty): Boolean = target.productId in grantedProducts || convocation.pack?.let {
        it.productId in grantedProducts && target.id in it.specialtyIds
    } == true
    val hasFullAccess: Boolean get() = specialtyUnlocked(specialty)
    fun topicAccessible(id: Int): Boolean = hasFullAccess || id in specialty.freeTopicIds
    /**
     * Without full access, only the demo ids built in buildIndex are open, even inside free
     * topics.
     */
    fun questionAccessible(question: Question): Boolean = hasFullAccess || question.id in demoIds
    fun refreshAccess() {
        grantedProducts = access.products()
        // Leave content screens whose topic is no longer accessible.
        if (screen in listOf("reader", "vitals") && !topicAccessible(topicId)) navigate("unlock")
    }
    /**
     * Legacy specialties share the base file; others get the base plus their namespace, for
     * example study-v1-x for namespace x with the default base.
     */
    private fun rolePrefs(): SharedPreferences = app.getSharedPreferences(
        if (specialty.legacyPreferences) preferenceBase else "$preferenceBase-${specialty.progressNamespace}", Context.MODE_PRIVATE
    )

    /**
     * Legal sections are used only when legal mode is on and the topic has a legal text; otherwise
     * the regular sections are used.
     */
    val currentSections get() = if (legalMode && topic.legal != null) topic.legal!!.sections else topic.sections
    val topic get() = topics.firstOrNull { it.id == topicId } ?: topics.first()
    /**
     * The index is clamped so a stale stored value cannot overflow; an empty section list makes
     * coerceIn(0, -1) throw.
     */
    val section get() = currentSections[sectionIndex.coerceIn(0, currentSections.lastIndex)]

    private fun buildIndex() {
        questionsById = questions.associateBy { it.id }
        questionsByTopic = questions.groupBy { it.topicId }
        // Demo questions are the first demoQuestionCount questions of each free topic, in bank
        // order. With free topics 1 and 2 and a count of 5, that gives at most 10 ids.
        demoIds = specialty.freeTopicIds
            .flatMap { questionsByTopic[it].orEmpty().take(specialty.demoQuestionCount) }
            .map { it.id }
            .toSet()
        // putIfAbsent keeps the first location of a repeated section id: earlier topics win, and
        // within a topic regular sections win over legal ones.
        val located = LinkedHashMap<String, SectionLocation>()
        topics.forEach { topic ->
            topic.sections.forEachIndexed { index, section ->
                located.putIfAbsent(section.id, SectionLocation(topic.id, false, index, section))
            }
            topic.legal?.sections?.forEachIndexed { index, section ->
                located.putIfAbsent(section.id, SectionLocation(topic.id, true, index, section))
            }
        }
        sectionsById = located
        // Unlike sectionsById, this list keeps duplicates and puts each topic's legal sections
        // after its regular ones.
        allSections = topics.flatMap { it.sections + it.legal?.sections.orEmpty() }
    }
    fun locate(sectionId: String): SectionLocation? = sectionsById[sectionId]
    fun topicQuestions(id: Int) = questionsByTopic[id].orEmpty()

    /**
     * Persists the current role's state into the old file before switching. It persists again
     * afterwards, so the new file holds the reloaded state and the specialties screen; commit
     * writes synchronously. Unlike startup, the role comes only from this convocation's saved key,
     * not the global one.
     */
    fun selectConvocation(id: String) {
        require(convocations.any { it.id == id })
        persist()
        selectedConvocation = id
        catalogPrefs.edit().putString("convocation", id).commit()
        selectedRole = catalogPrefs.getString("role-$id", convocation.defaultSpecialtyId) ?: convocation.defaultSpecialtyId
        reloadRole()
        screen = "specialties"
        persist()
    }

    /**
     * Saves the convocation and role together, under both the per-convocation key and the global
     * key that startup and import read as a fallback.
     */
    fun selectRole(id: String) {
        require(specialties.any { it.id == id })
        persist()
        selectedRole = id
        catalogPrefs.edit()
            .putString("convocation", convocation.id)
            .putString("role-${convocation.id}", id)
            .putString("role", id)
            .commit()
        reloadRole()
        screen = "home"
        persist()
    }

    /**
     * Order matters. prefs must point to the new file before anything is read, buildIndex must
     * follow the content swap, and wrongIds must load before reviews, which reads it. Legal mode
     * is restored only when the topic has a legal text. The card deck and return targets are
     * cleared because they belong to the previous role.
     */
    private fun reloadRole() {
        prefs = rolePrefs()
        val content = repository.content(specialty)
        topics = content.first
        questions = content.second
        buildIndex()
        val persistedTopic = prefs.getInt("topic", 1)
        topicId = if (topics.any { it.id == persistedTopic }) persistedTopic else topics.first().id
        legalMode = prefs.getBoolean("legalMode", false) && topic.legal != null
        sectionIndex = prefs.getInt("section", 0).coerceIn(0, currentSections.lastIndex)
        fontSize = prefs.getFloat("font", 18f).coerceIn(14f, 28f)
        theme = prefs.getString("theme", "system") ?: "system"
        readIds = prefs.getStringSet("read", emptySet())!!.toSet()
        bookmarks = prefs.getStringSet("bookmarks", emptySet())!!.toSet()
        vitalStars = prefs.getStringSet("vitals", emptySet())!!.toSet()
        wrongIds = prefs.getStringSet("wrong", emptySet())!!.toSet()
        highlights = prefs.getStringSet("highlights", emptySet())!!.toSet()
        notes = loadNotes()
        reviews = loadReviews()
        cardReviews = loadCardReviews()
        activity = loadActivity()
        history = loadHistory()
        quiz = loadQuiz()
        examMinutes = ExamTimer.normalizeMinutes(prefs.getInt("examMinutes", 0))
        examDay = prefs.getLong("planExamDay", -1L).takeIf { it >= 0 }
        dailyGoal = prefs.getInt("planGoal", 20).takeIf { it in StudyPlan.dailyGoals } ?: 20
        levelFilter = prefs.getString("levelFilter", "") ?: ""
        cardDeck = emptyList()
        cardPosition = 0
        readerReturn = null
        cardsReturn = null
        checkTimer()
    }

    private fun JSONObject.strings(name: String) = getJSONArray(name).strings()
    /**
     * Every value is read with getInt, so one non-integer value throws and the surrounding
     * runCatching discards the whole record set.
     */
    private fun JSONObject.map(): Map<String, Int> = keys().asSequence().associateWith(::getInt)

    /**
     * One malformed entry makes runCatching return an empty history. The opt fields have defaults,
     * so entries without them still load.
     */
    private fun loadHistory() = runCatching {
        JSONArray(prefs.getString("history", "[]")).objects().map { item ->
            Attempt(
                item.getString("id"), item.getString("title"), item.getLong("time"), item.strings("ids"),
                item.getJSONObject("answers").map(), item.getDouble("points"), item.getInt("correct"), item.getInt("wrong"), item.getInt("blank"),
                item.optBoolean("learning"), item.optLong("elapsedMs", 0), item.optLong("durationMs", 0), item.optBoolean("timedOut")
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Shared by question and card reviews. Delayed successes are clamped to 0..5, and any
     * malformed record yields an empty map.
     */
    private fun reviewsFrom(json: String?) = runCatching {
        val source = JSONObject(json ?: "{}")
        source.keys().asSequence().associateWith { id ->
            val data = source.getJSONObject(id)
            ReviewRecord(
                data.getLong("last"), data.getLong("due"), data.getInt("delayed").coerceIn(0, 5),
                data.getInt("seen"), data.getString("reason")
            )
        }
    }.getOrDefault(emptyMap())
    /**
     * Records for ids missing from the bank are dropped. A wrong id with no record gets one with
     * last and due at 0, so it is immediately due.
     */
    private fun loadReviews(): Map<String, ReviewRecord> {
        val advanced = reviewsFrom(prefs.getString("reviews", "{}")).filterKeys { it in questionsById }
        val legacy = wrongIds
            .filter { it in questionsById && it !in advanced }
            .associateWith { ReviewRecord(0, 0, reason = "error anterior") }
        return advanced + legacy
    }
    /**
     * Only keys with the card: prefix are kept.
     */
    private fun loadCardReviews() = reviewsFrom(prefs.getString("cardReviews", "{}")).filterKeys { it.startsWith("card:") }
    /**
     * Blank notes are dropped on load, which matches setNote removing empty text.
     */
    private fun loadNotes() = runCatching {
        val json = JSONObject(prefs.getString("notes", "{}") ?: "{}")
        json.keys().asSequence().associateWith(json::getString).filterValues { it.isNotBlank() }
    }.getOrDefault(emptyMap())
    /**
     * Keys are epoch days written as strings. Non-numeric keys are skipped, and missing fields
     * default to zero or empty.
     */
    private fun loadActivity() = runCatching {
        val json = JSONObject(prefs.getString("activity", "{}") ?: "{}")
        json.keys().asSequence().mapNotNull { day ->
            val epoch = day.toLongOrNull() ?: return@mapNotNull null
            val entry = json.getJSONObject(day)
            epoch to DayActivity(
                entry.optInt("q", 0),
                entry.optJSONArray("s")?.strings()?.toSet().orEmpty(),
                entry.optInt("c", 0)
            )
        }.toMap()
    }.getOrDefault(emptyMap())

    /**
     * When no quiz is saved, the stored value is an empty string, which JSONObject rejects, so the
     * result is null. A quiz that refers to any id not in the bank is discarded by require.
     * Invalid option orders fall back to 0..3, and the scored count and position are clamped to
     * the id list.
     */
    private fun loadQuiz(): QuizSession? = runCatching {
        val json = JSONObject(prefs.getString("quiz", ""))
        val ids = json.strings("ids")
        require(ids.isNotEmpty() && ids.all(questionsById::containsKey))
        val orders = json.optJSONObject("orders")?.let { value ->
            value.keys().asSequence().associateWith { id ->
                value.getJSONArray(id).let { array -> (0 until array.length()).map(array::getInt) }
                    .let { order -> if (LearningCore.validOrder(order)) order else (0..3).toList() }
            }
        }.orEmpty()
        QuizSession(
            json.getString("id"), json.getString("title"), ids,
            json.getInt("scored").coerceIn(1, ids.size), json.getJSONObject("answers").map(),
            json.getInt("position").coerceIn(0, ids.lastIndex), json.getBoolean("ended"),
            json.optBoolean("chooseTen"), json.optJSONArray("excluded")?.strings()?.toSet().orEmpty(), json.optBoolean("learning"),
            json.optJSONObject("confidence")?.map().orEmpty(), json.optJSONArray("checked")?.strings()?.toSet().orEmpty(), orders,
            json.optLong("startedAt", 0), json.optLong("durationMs", 0).coerceAtLeast(0), json.optLong("endedAt", 0), json.optBoolean("timedOut")
        )
    }.getOrNull()

    /**
     * Keys must match those read in loadHistory.
     */
    private fun historyJson() = JSONArray(history.map { attempt -> JSONObject()
        .put("id", attempt.id).put("title", attempt.title).put("time", attempt.time).put("ids", JSONArray(attempt.questionIds))
        .put("answers", JSONObject(attempt.answers)).put("points", attempt.points).put("correct", attempt.correct)
        .put("wrong", attempt.wrong).put("blank", attempt.blank)
        .put("learning", attempt.learning).put("elapsedMs", attempt.elapsedMs).put("durationMs", attempt.durationMs).put("timedOut", attempt.timedOut) }).toString()

    /**
     * The delayed key stores delayedSuccesses, which reviewsFrom reads back and clamps.
     */
    private fun reviewsJson(map: Map<String, ReviewRecord>) = JSONObject(map.mapValues { (_, value) ->
        JSONObject().put("last", value.last).put("due", value.due).put("delayed", value.delayedSuccesses).put("seen", value.seen).put("reason", value.reason)
    }).toString()
    private fun activityJson() = JSONObject(activity.mapKeys { it.key.toString() }.mapValues { (_, entry) ->
        JSONObject().put("q", entry.questions).put("s", JSONArray(entry.sections.toList())).put("c", entry.cards)
    }).toString()
    /**
     * A null quiz is written as an empty string, which loadQuiz reads back as no quiz.
     */
    private fun quizJson() = quiz?.let {
        JSONObject().put("id", it.id).put("title", it.title).put("ids", JSONArray(it.ids)).put("scored", it.scoredCount)
            .put("answers", JSONObject(it.answers)).put("position", it.position).put("ended", it.ended).put("chooseTen", it.chooseTen)
            .put("excluded", JSONArray(it.excluded.toList())).put("learning", it.learning).put("confidence", JSONObject(it.confidence))
            .put("checked", JSONArray(it.checked.toList())).put("orders", JSONObject(it.orders.mapValues { JSONArray(it.value) }))
            .put("startedAt", it.startedAt).put("durationMs", it.durationMs).put("endedAt", it.endedAt).put("timedOut", it.timedOut)
            .toString()
    }.orEmpty()

    /**
     * Each flag adds one group of keys to a single editor, which is committed synchronously.
     * writeError reflects only the latest commit, so a later successful save clears it. The nav
     * group also stores the font size and theme.
     */
    private fun save(quizPart: Boolean = false, progress: Boolean = false, historyPart: Boolean = false, nav: Boolean = false, settings: Boolean = false) {
        val edit = prefs.edit()
        if (nav) edit.putString("screen", screen).putInt("topic", topicId).putBoolean("legalMode", legalMode)
            .putInt("section", sectionIndex).putFloat("font", fontSize).putString("theme", theme)
        if (quizPart) edit.putString("quiz", quizJson())
        if (progress) edit.putStringSet("read", readIds.toSet()).putStringSet("bookmarks", bookmarks.toSet())
            .putStringSet("vitals", vitalStars.toSet()).putStringSet("wrong", wrongIds.toSet())
            .putStringSet("highlights", highlights.toSet()).putString("notes", JSONObject(notes).toString())
            .putString("reviews", reviewsJson(reviews))
            .putString("cardReviews", reviewsJson(cardReviews)).putString("activity", activityJson())
        if (historyPart) edit.putString("history", historyJson())
        if (settings) edit
            .putInt("examMinutes", examMinutes)
            .putLong("planExamDay", examDay ?: -1L)
            .putInt("planGoal", dailyGoal).putString("levelFilter", levelFilter)
        writeError = !edit.commit()
    }

    /**
     * Writes every group; used around role switches and before export.
     */
    private fun persist() = save(quizPart = true, progress = true, historyPart = true, nav = true, settings = true)
    /**
     * Also finishes a timed quiz whose time has run out.
     */
    fun refreshReviewTime() { reviewNow = System.currentTimeMillis(); checkTimer() }
    fun clearFlash() { flash = null }
    /** Local calendar day as an epoch day. */
    fun today(): Long = LocalDate.now().toEpochDay()

    fun topicResults(id: Int) = topicScores[id] ?: Score(0, 0, 0)
    val todayActivity get() = activity[today()] ?: DayActivity()
    val streak get() = StudyPlan.streak(activity, today())
    val suggestedTopics get() = StudyPlan.suggestions(topicStats)

    /** Applies [update] to today's activity entry. */
    private fun touchToday(update: DayActivity.() -> DayActivity) {
        val day = today()
        activity = StudyPlan.prune(activity + (day to (activity[day] ?: DayActivity()).update()), day)
    }
    /**
     * A null selection is recorded as skipped; only answered questions add to today's question
     * count.
     */
    private fun recordAnswer(question: Question, selected: Int?, confidence: Int?, now: Long = System.currentTimeMillis()) {
        reviews = reviews + (question.id to LearningCore.record(reviews[question.id], selected == question.correct, selected == null, confidence, now))
        if (selected != null) touchToday { copy(questions = questions + 1) }
    }
    /**
     * Rebuilds wrongIds from the review records, so ids without a record drop out.
     */
    private fun refreshWrong() { wrongIds = reviews.filterValues { !LearningCore.retained(it) }.keys }

    /**
     * Confidence is 0..2 and can change only before the current question is checked or the quiz
     * ends.
     */
    fun confidence(value: Int) {
        require(value in 0..2)
        quiz?.let { session ->
            val id = session.ids[session.position]
            if (!session.ended && id !in session.checked) { quiz = session.copy(confidence = session.confidence + (id to value)); save(quizPart = true) }
        }
    }

    /**
     * Only learning sessions check one question at a time. A blank question is recorded at once.
     * An answered one waits until a confidence has been given, so with an answer but no confidence
     * nothing happens. Once a question is checked, its answer and confidence are locked, and
     * finishQuiz will not record it again.
     */
    fun checkAnswer() {
        quiz?.let { session ->
            val id = session.ids[session.position]
            if (session.learning && !session.ended && id !in session.checked) {
                val selected = session.answers[id]
                if (selected == null || session.confidence[id] != null) {
                    recordAnswer(questionsById.getValue(id), selected, session.confidence[id])
                    refreshWrong()
                    quiz = session.copy(checked = session.checked + id)
                    save(quizPart = true, progress = true)
                }
            }
        }
    }
    /**
     * Sessions without a stored order show the options in their natural order.
     */
    fun optionOrder(session: QuizSession, q: Question): List<Int> = session.orders[q.id] ?: q.options.indices.toList()

    /**
     * Each navigation refreshes the review clock. vitals is routed through openTopicCards, which
     * builds the deck and saves on its own.
     */
    fun navigate(value: String) {
        refreshReviewTime()
        if (value == "vitals") return openTopicCards()
        screen = value
        save(nav = true)
    }
    /**
     * Reader and card screens return to their recorded origin, defaulting to topic, and clear that
     * target on leaving. A quiz target with no quiz left goes home instead.
     */
    fun back() {
        val target = when (screen) {
            "reader" -> readerReturn ?: "topic"
            "specialties" -> "convocations"
            "vitals" -> cardsReturn ?: "topic"
            "home" -> "specialties"
            else -> "home"
        }
        if (screen == "reader") readerReturn = null
        if (screen == "vitals") cardsReturn = null
        if (target == "quiz" && quiz == null) return navigate("home") else navigate(target)
    }
    fun openTopic(id: Int) { topicId = id; screen = "topic"; save(nav = true) }
    /**
     * A locked topic sends the user to unlock. Without an index, the reader resumes the index
     * remembered for this topic and mode. The return target is cleared when entering from another
     * screen, and callers set it afterwards.
     */
    fun openReader(legal: Boolean, index: Int? = null) {
        if (!topicAccessible(topicId)) return navigate("unlock")
        if (screen != "reader") readerReturn = null
        legalMode = legal && topic.legal != null
        val remembered = prefs.getInt("reader-$topicId-$legalMode", 0)
        sectionIndex = (index ?: remembered).coerceIn(0, currentSections.lastIndex)
        screen = "reader"
        save(nav = true)
    }
    /**
     * Writes straight to prefs instead of through save, storing both the per-topic remembered
     * index and the generic section key.
     */
    fun readerIndex(index: Int) {
        sectionIndex = index.coerceIn(0, currentSections.lastIndex)
        writeError = !prefs.edit()
            .putInt("reader-$topicId-$legalMode", sectionIndex)
            .putInt("section", sectionIndex)
            .commit()
    }
    /**
     * Ignores unknown ids. The return target is set only if the reader actually opened, since a
     * locked topic goes to unlock instead.
     */
    fun openSection(sectionId: String, returnTo: String? = null) {
        sectionsById[sectionId]?.let {
            topicId = it.topicId
            openReader(it.legal, it.index)
            if (screen == "reader") readerReturn = returnTo
        }
    }
    /**
     * Returns the legal index only if the question's topic has a legal section at that position.
     */
    fun legalTarget(q: Question): Int? {
        val index = q.legalIndex ?: return null
        return index.takeIf { target ->
            topics.firstOrNull { it.id == q.topicId }?.legal?.sections?.getOrNull(target) != null
        }
    }
    /**
     * Accepts the section id only if it names a regular section of the question's own topic.
     */
    fun sectionTarget(q: Question): String? = q.sectionId.takeIf {
        it.isNotBlank() && sectionsById[it]?.topicId == q.topicId && sectionsById[it]?.legal == false
    }

    /** Opens a linked source and records the origin only after the target has really opened. */
    fun openQuestionSource(q: Question, legal: Boolean) {
        // Captured first because openReader changes the screen. A missing target opens the first
        // section of the chosen text, and topicId switches even if that topic turns out to be
        // locked.
        val origin = screen
        topicId = q.topicId
        if (legal) {
            val target = legalTarget(q)
            openReader(true, target ?: 0)
        } else {
            val sectionId = sectionTarget(q)
            val index = sectionId?.let { sectionsById[it]?.index } ?: 0
            openReader(false, index)
        }
        if (screen == "reader") readerReturn = origin
    }
    /**
     * Only marking a section read adds it to today's activity; unmarking leaves today's entry
     * unchanged.
     */
    fun toggleRead(id: String) { val had = id in readIds; readIds = if (had) readIds - id else readIds + id; if (!had) touchToday { copy(sections = sections + id) }; save(progress = true) }
    fun toggleBookmark(id: String) { bookmarks = if (id in bookmarks) bookmarks - id else bookmarks + id; save(progress = true) }
    fun toggleVital(id: String) { vitalStars = if (id in vitalStars) vitalStars - id else vitalStars + id; save(progress = true) }
    /**
     * The key is the section id, a hash sign and the paragraph number, for example s1#3;
     * highlightEntries parses it from the last hash.
     */
    fun highlightKey(sectionId: String, paragraph: Int): String = "$sectionId#$paragraph"
    fun toggleHighlight(sectionId: String, paragraph: Int) {
        val id = highlightKey(sectionId, paragraph)
        highlights = if (id in highlights) highlights - id else highlights + id
        save(progress = true)
    }
    /**
     * The note is trimmed and capped at 5000 characters; empty text removes it.
     */
    fun setNote(sectionId: String, text: String) {
        val clean = text.trim().take(5000)
        notes = if (clean.isEmpty()) notes - sectionId else notes + (sectionId to clean)
        save(progress = true)
    }
    /**
     * Splitting at the last hash keeps section ids that contain one. Keys whose section or
     * paragraph no longer exists are skipped but stay stored. Results are sorted by topic, regular
     * before legal, then section index, then paragraph.
     */
    fun highlightEntries() = highlights.mapNotNull { id ->
        val paragraph = id.substringAfterLast('#').toIntOrNull() ?: return@mapNotNull null
        val location = sectionsById[id.substringBeforeLast('#')] ?: return@mapNotNull null
        val text = location.section.paragraphs.getOrNull(paragraph) ?: return@mapNotNull null
        Triple(location, paragraph, text)
    }.sortedWith(compareBy({ it.first.topicId }, { if (it.first.legal) 1 else 0 }, { it.first.index }, { it.second }))
    fun font(value: Float) { fontSize = value.coerceIn(14f, 28f); save(nav = true) }
    fun theme(value: String) { theme = value; save(nav = true) }
    fun openBookmark(section: Section) { openSection(section.id, "bookmarks") }

    /**
     * The return target is kept when already on the card screen, so reopening does not overwrite
     * where back leads.
     */
    fun openTopicCards() {
        if (!topicAccessible(topicId)) { screen = "unlock"; save(nav = true); return }
        val current = topic
        // The deck order comes from StudyCards.order, using the same clock snapshot as the card
        // summary.
        cardDeck = StudyCards.order(StudyCards.forTopic(current), cardReviews, reviewNow).map { current.id to it }
        cardDeckTitle = "Tarjetas · Tema ${current.id}"
        cardPosition = 0
        if (screen != "vitals") cardsReturn = screen
        screen = "vitals"
        save(nav = true)
    }
    /**
     * Collects due cards from every accessible topic, oldest due first, capped at 40. returnTo
     * defaults to the screen at the time of the call.
     */
    fun openDueCards(returnTo: String = screen) {
        val due = topics.filter { topicAccessible(it.id) }.flatMap { current ->
            StudyCards.forTopic(current).mapNotNull { card ->
                cardReviews[StudyCards.key(card.id)]?.takeIf { it.due <= reviewNow }?.let { Triple(current.id, card, it.due) }
            }
        }.sortedBy { it.third }.take(40).map { it.first to it.second }
        // With nothing due, a message is flashed and the screen stays as it is.
        if (due.isEmpty()) { flash = "No tienes tarjetas pendientes hoy. Abre las tarjetas de un tema para empezar."; return }
        cardDeck = due; cardDeckTitle = "Tarjetas pendientes hoy"; cardPosition = 0
        cardsReturn = returnTo
        screen = "vitals"
        save(nav = true)
    }
    /**
     * Does nothing past the end of the deck. The position may reach the deck size, which marks the
     * deck as finished until restartCards.
     */
    fun rateCard(rating: Int) {
        val current = cardDeck.getOrNull(cardPosition)?.second ?: return
        val key = StudyCards.key(current.id)
        cardReviews = cardReviews + (key to StudyCards.rate(cardReviews[key], rating, System.currentTimeMillis()))
        touchToday { copy(cards = cards + 1) }
        cardPosition += 1
        save(progress = true)
    }
    fun restartCards() { cardPosition = 0 }

    fun chooseExamMinutes(minutes: Int) { examMinutes = ExamTimer.normalizeMinutes(minutes); save(settings = true) }
    /**
     * Negative days clear the exam day, as on load.
     */
    fun chooseExamDay(day: Long?) { examDay = day?.takeIf { it >= 0 }; save(settings = true) }
    /**
     * Goals not offered by StudyPlan.dailyGoals are ignored.
     */
    fun chooseDailyGoal(goal: Int) {
        if (goal in StudyPlan.dailyGoals) { dailyGoal = goal; save(settings = true) }
    }
    /**
     * Unknown filters fall back to all levels.
     */
    fun setLevel(filter: String) { levelFilter = if (filter in listOf(PracticeSelect.ALL_LEVELS, PracticeSelect.LITERAL, PracticeSelect.APPLIED)) filter else PracticeSelect.ALL_LEVELS; save(settings = true) }
    /**
     * Without full access, only demo questions count.
     */
    fun accessibleTopicCount(id: Int) = topicQuestions(id).let { items -> if (hasFullAccess) items.size else items.count { it.id in demoIds } }
    /**
     * The title gets a size suffix only when count asks for fewer than all available questions; a
     * topic test scores every picked question.
     */
    fun startTopicTest(id: Int, learning: Boolean = false, count: Int? = null) {
        if (!topicAccessible(id)) return navigate("unlock")
        val available = topicQuestions(id).let { if (hasFullAccess) it else it.filter { question -> question.id in demoIds } }
        if (available.isEmpty()) { flash = "Este tema todavía no tiene preguntas."; return }
        val picked = PracticeSelect.topicSubset(available, count, reviews, System.currentTimeMillis())
        val scope = if (count != null && count < available.size) " · ${picked.size} preguntas" else ""
        start(picked, "${if (learning) "Aprender · Tema " else "Test · Tema "}$id$scope", picked.size, learning)
    }

    fun startExam(reserves: Boolean, count: Int = specialty.exam.practiceCount, minutes: Int = examMinutes) {
        if (!hasFullAccess) return navigate("unlock")
        // Mirrors the rounding in StudyCore.exam, so its require does not fail here: count 60 at
        // 20 percent needs 72 questions.
        val needed = count + if (reserves) count * specialty.exam.reservePercent / 100 else 0
        if (questions.size < needed) { flash = "El banco no tiene suficientes preguntas para este simulacro."; return }
        val pool = StudyCore.exam(questions, reserves, count = count, reservePercent = specialty.exam.reservePercent)
        val title = if (reserves) "Práctica $count + ${count * specialty.exam.reservePercent / 100} reservas" else "Práctica de $count"
        // Only count questions are scored, so the reserves at the end of the list stay unscored.
        start(pool, title, count, false, minutes * ExamTimer.MINUTE)
    }

    fun startElectronicsExam(minutes: Int = examMinutes) {
        if (!hasFullAccess) return navigate("unlock")
        require(specialty.exam.mode == "choice")
        // The pool size is enforced only by choiceExam's require checks. The scored count covers
        // mandatory and choice-pool questions, leaving reserves unscored, and chooseTen turns on
        // exclusion handling.
        val pool = StudyCore.choiceExam(questions, specialty.exam)
        val first = QuizSession(
            UUID.randomUUID().toString(),
            "${specialty.name}: ${specialty.exam.mandatoryCount} + ${specialty.exam.choicePoolCount} · elegir ${specialty.exam.retainCount}",
            pool.map { it.id }, specialty.exam.choicePoolCount + specialty.exam.mandatoryCount,
            chooseTen = true, orders = pool.associate { it.id to LearningCore.optionOrder(it) },
            startedAt = System.currentTimeMillis(), durationMs = minutes * ExamTimer.MINUTE
        )
        quiz = first; screen = "quiz"; save(quizPart = true, nav = true)
    }
    /**
     * Accessible questions that match the level filter.
     */
    private fun practicePool() = questions.filter { questionAccessible(it) && PracticeSelect.levelMatches(it, levelFilter) }

    fun startWeakPractice() {
        val weak = StudyPlan.weakTopics(topicStats)
        val pool = PracticeSelect.weak(practicePool(), weak, reviews, System.currentTimeMillis())
        if (pool.isEmpty()) { flash = "No hay preguntas para practicar con este filtro."; return }
        start(pool, "Temas débiles · ${weak.joinToString(", ") { "T$it" }}", pool.size)
    }
    fun startNewQuestions() {
        val pool = PracticeSelect.fresh(practicePool(), reviews)
        if (pool.isEmpty()) { flash = "Ya has respondido todas las preguntas disponibles con este filtro."; return }
        start(pool, "Solo preguntas nuevas · ${pool.size}", pool.size)
    }

    /**
     * The first scoredCount ids, minus excluded ones.
     */
    fun scoredQuestions(session: QuizSession) = quizQuestions(session).take(session.scoredCount).filterNot { it.id in session.excluded }
    /**
     * Only choice-pool positions can be toggled, and new exclusions stop at choicePoolCount minus
     * retainCount. With a pool of 10 and 8 to retain, a third exclusion is refused. Excluding a
     * question drops its answer.
     */
    fun toggleExcluded() {
        val current = quiz ?: return
        if (current.ended || !current.chooseTen) return
        if (current.position !in specialty.exam.mandatoryCount until specialty.exam.mandatoryCount + specialty.exam.choicePoolCount) return
        val id = current.ids[current.position]
        if (id !in current.excluded && current.excluded.size >= specialty.exam.choicePoolCount - specialty.exam.retainCount) return
        val excluded = if (id in current.excluded) current.excluded - id else current.excluded + id
        quiz = current.copy(excluded = excluded, answers = current.answers - id)
        save(quizPart = true)
    }

    /**
     * Uses due questions or all accessible wrong ones, oldest due first, at most 15. With none,
     * nothing starts and no message is shown.
     */
    fun startReview(dueOnly: Boolean = true) {
        val source = if (dueOnly) dueQuestions else questions.filter { it.id in wrongIds && questionAccessible(it) }
        val pool = source.sortedBy { reviews[it.id]?.due ?: 0 }.take(15)
        if (pool.isNotEmpty()) start(pool, "Repaso espaciado · hasta 15 preguntas", pool.size, true)
    }

    /**
     * Every start replaces any open quiz with a new random id, per-question option orders and the
     * start time.
     */
    private fun start(pool: List<Question>, title: String, scored: Int, learning: Boolean = false, durationMs: Long = 0L) {
        require(pool.isNotEmpty())
        quiz = QuizSession(
            UUID.randomUUID().toString(), title, pool.map { it.id }, scored, learning = learning,
            orders = pool.associate { it.id to LearningCore.optionOrder(it) },
            startedAt = System.currentTimeMillis(), durationMs = durationMs.coerceAtLeast(0)
        )
        screen = "quiz"; save(quizPart = true, nav = true)
    }
    /**
     * Throws if an id is missing from the bank; loadQuiz rejects such sessions on load.
     */
    fun quizQuestions(session: QuizSession) = session.ids.map { questionsById.getValue(it) }
    /**
     * A null index clears the answer. Any change drops that question's confidence, so a learning
     * check needs it again. Excluded and checked questions cannot be answered.
     */
    fun answer(index: Int?) {
        val session = quiz ?: return
        if (session.ended || session.ids[session.position] in session.checked) return
        require(index == null || index in 0..3)
        val id = session.ids[session.position]
        if (id in session.excluded) return
        quiz = session.copy(answers = if (index == null) session.answers - id else session.answers + (id to index), confidence = session.confidence - id)
        save(quizPart = true)
    }
    /**
     * The position is clamped to the session's ids.
     */
    fun quizPosition(index: Int) { val session = quiz ?: return; quiz = session.copy(position = index.coerceIn(0, session.ids.lastIndex)); save(quizPart = true) }

    /**
     * Null when there is no quiz or it has ended.
     */
    fun remainingMs(now: Long = System.currentTimeMillis()): Long? = quiz?.takeUnless(QuizSession::ended)?.let {
        ExamTimer.remainingMs(it.startedAt, it.durationMs, now)
    }
    /**
     * Finishes the quiz as timed out when ExamTimer.expired reports it.
     */
    fun checkTimer(now: Long = System.currentTimeMillis()) {
        val session = quiz ?: return
        if (!session.ended && ExamTimer.expired(session.startedAt, session.durationMs, now)) finishQuiz(true, now)
    }
    /**
     * A chooseTen session needs exactly choicePoolCount minus retainCount exclusions. A manual
     * finish is refused otherwise, while a timeout completes them with
     * StudyCore.completeExclusions and removes their answers.
     */
    fun finishQuiz(timeUp: Boolean = false, now: Long = System.currentTimeMillis()) {
        val current = quiz ?: return
        if (current.ended) return
        val mandatoryExcluded = specialty.exam.choicePoolCount - specialty.exam.retainCount
        var session = current
        if (session.chooseTen && session.excluded.size != mandatoryExcluded) {
            if (!timeUp) return
            val discard = StudyCore.completeExclusions(
                session.ids.drop(specialty.exam.mandatoryCount).take(specialty.exam.choicePoolCount),
                session.answers.keys, session.excluded, mandatoryExcluded
            )
            session = session.copy(excluded = discard, answers = session.answers - discard)
        }
        // For timed sessions the end time is capped at the deadline, so a late check does not add
        // elapsed time.
        val deadlineTime = if (ExamTimer.timed(session.durationMs)) {
            min(now, ExamTimer.deadline(session.startedAt, session.durationMs))
        } else now
        val scored = scoredQuestions(session)
        val score = StudyCore.score(scored, session.answers)
        // Questions already checked in learning mode were recorded at that point, so only the rest
        // are recorded now.
        scored.filterNot { it.id in session.checked }.forEach {
            recordAnswer(it, session.answers[it.id], session.confidence[it.id], now)
        }
        refreshWrong()
        val scoredIds = scored.map { it.id }
        val validIds = scoredIds.toSet()
        // An attempt is stored once per session id, newest first, and at most 200 are kept.
        if (history.none { it.id == session.id }) {
            history = (listOf(
                Attempt(session.id, session.title, now, scoredIds, session.answers.filterKeys { it in validIds },
                    score.points, score.correct, score.wrong, score.blank, session.learning,
                    ExamTimer.elapsedMs(session.startedAt, deadlineTime, session.durationMs), session.durationMs, timeUp)
            ) + history).take(200)
        }
        // All scored ids become checked, so later calls cannot change them.
        quiz = session.copy(ended = true, checked = session.checked + validIds, endedAt = deadlineTime, timedOut = timeUp)
        save(quizPart = true, progress = true, historyPart = true)
    }
    /**
     * Checks the timer first, since it may end the session. Without full access, choice exams,
     * sessions with locked questions, and sessions with more ids than demoQuestionCount go to
     * unlock.
     */
    fun resumeQuiz() {
        if (quiz == null) return
        checkTimer()
        val session = quiz ?: return
        if (!hasFullAccess && (session.chooseTen || quizQuestions(session).any { !questionAccessible(it) } || session.ids.size > specialty.demoQuestionCount)) return navigate("unlock")
        screen = "quiz"; save(nav = true)
    }
    /**
     * The catalog file, the base file and one file per non-legacy specialty across all
     * convocations; legacy specialties use the base file.
     */
    fun progressPreferenceNames(): Set<String> = (
        listOf("catalog-$preferenceBase", preferenceBase) +
            convocations.flatMap { item -> item.specialties.filterNot { it.legacyPreferences }.map { "$preferenceBase-${it.progressNamespace}" } }
        ).toSet()
    /**
     * Persists first so the files hold the current state; null values and empty files are left
     * out.
     */
    fun exportProgress(): String {
        persist()
        val preferences = progressPreferenceNames().associateWith { name ->
            app.getSharedPreferences(name, Context.MODE_PRIVATE).all.filterValues { it != null }
        }.filterValues { it.isNotEmpty() }
        return ProgressBackup.encode(preferences, System.currentTimeMillis(), BuildConfig.VERSION_NAME)
    }
    /**
     * Returns null on success or a message otherwise. Every named file is cleared even if the
     * backup lacks it. String sets keep only their strings, and other value types are skipped.
     */
    fun importProgress(json: String): String? {
        val root = try {
            ProgressBackup.decode(json, progressPreferenceNames())
        } catch (error: ProgressBackup.InvalidBackup) {
            return error.message ?: "Copia no válida."
        }
        var ok = true
        progressPreferenceNames().forEach { name ->
            val edit = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
            root[name]?.forEach { (key, value) -> when (value) {
                is String -> edit.putString(key, value); is Int -> edit.putInt(key, value); is Long -> edit.putLong(key, value)
                is Float -> edit.putFloat(key, value); is Boolean -> edit.putBoolean(key, value)
                is Set<*> -> edit.putStringSet(key, value.filterIsInstance<String>().toSet())
            } }
            if (!edit.commit()) ok = false
        }
        // Selections are re-read from the imported catalog file and validated, then reloadRole
        // loads the imported progress.
        selectedConvocation = catalogPrefs.getString("convocation", repository.defaultConvocationId)?.takeIf { id ->
            convocations.any { it.id == id }
        } ?: repository.defaultConvocationId
        selectedRole = catalogPrefs.getString("role-${convocation.id}", catalogPrefs.getString("role", convocation.defaultSpecialtyId))
            ?: convocation.defaultSpecialtyId
        reloadRole(); screen = "sources"; save(nav = true)
        return if (ok) null else "No se ha podido guardar toda la copia. Comprueba el espacio libre."
    }

    fun reviewBetaContent(enabled: Boolean) {}
}
