/*
 * Builds an in-memory course catalog from bundled JSON assets, producing convocations with their
 * specialties, exam policies and optional packs. The catalog is parsed and validated once, during
 * construction, so a malformed or inconsistent catalog throws before any caller can use the
 * repository. Per-specialty study content (topics, legal texts, study cards and questions) is read
 * only when requested, from the asset that each Specialty names. Section ids and question section
 * references go through the same prefixing rule, so a question's sectionId lines up with a
 * Section.id.
 */
package com.norvavia.rtveprep

import android.content.res.AssetManager
import org.json.JSONArray
import org.json.JSONObject

class CatalogRepository(private val assets: AssetManager) {
    /**
     * Property initializers run in declaration order, so root must come before convocations and
     * productIds, and the init block sees both already built.
     */
    private val root = json("catalog.json")
    val defaultConvocationId: String = root.getString("defaultConvocationId")
    /**
     * Required fields use getString/getInt, which throw JSONException when missing.
     * legacyPreferences defaults to false and available defaults to true.
     */
    val convocations: List<Convocation> = root.getJSONArray("convocations").rows().map { convocation ->
        val specialties = convocation.getJSONArray("specialties").rows().map { specialty ->
            val exam = specialty.getJSONObject("exam")
            Specialty(
                id = specialty.getString("id"),
                name = specialty.getString("name"),
                topicCount = specialty.getInt("topicCount"),
                officialCount = specialty.getInt("officialCount"),
                examRule = specialty.getString("examRule"),
                asset = specialty.getString("asset"),
                sourceUrl = specialty.getString("sourceUrl"),
                productId = specialty.getString("productId"),
                plannedPrice = specialty.getString("plannedPrice"),
                freeTopicIds = specialty.getJSONArray("freeTopicIds").let { ids -> (0 until ids.length()).map { ids.getInt(it) } }.toSet(),
                demoQuestionCount = specialty.getInt("demoQuestionCount"),
                progressNamespace = specialty.getString("progressNamespace"),
                legacyPreferences = specialty.optBoolean("legacyPreferences"),
                exam = ExamPolicy(
                    mode = exam.getString("mode"),
                    practiceCount = exam.getInt("practiceCount"),
                    minimumCount = exam.getInt("minimumCount"),
                    reservePercent = exam.getInt("reservePercent"),
                    mandatoryCount = exam.getInt("mandatoryCount"),
                    choicePoolCount = exam.getInt("choicePoolCount"),
                    retainCount = exam.getInt("retainCount"),
                    generalTopicIds = exam.getJSONArray("generalTopicIds").let { ids -> (0 until ids.length()).map { ids.getInt(it) } }.toSet()
                ),
                available = specialty.optBoolean("available", true)
            )
        }
        // A convocation without a "pack" object gets a null pack.
        val pack = convocation.optJSONObject("pack")?.let {
            Pack(
                productId = it.getString("productId"),
                name = it.getString("name"),
                plannedPrice = it.getString("plannedPrice"),
                specialtyIds = it.getJSONArray("specialtyIds").texts().toSet()
            )
        }
        // Each convocation needs at least one specialty and unique specialty ids. Every id listed
        // in the pack must name one of this convocation's specialties.
        require(specialties.isNotEmpty())
        require(specialties.map { it.id }.distinct().size == specialties.size)
        pack?.let { require(it.specialtyIds.all { id -> specialties.any { specialty -> specialty.id == id } }) }
        Convocation(
            id = convocation.getString("id"),
            name = convocation.getString("name"),
            subtitle = convocation.getString("subtitle"),
            status = convocation.getString("status"),
            sourceUrl = convocation.getString("sourceUrl"),
            defaultSpecialtyId = convocation.getString("defaultSpecialtyId"),
            specialties = specialties,
            pack = pack,
            editorialNotice = convocation.optString("editorialNotice"),
            legalNotice = convocation.optString("legalNotice")
        )
    }
    /**
     * Collects one product id per specialty plus the pack's, when a pack exists.
     */
    val productIds: Set<String> = convocations.flatMap {
        it.specialties.map { specialty -> specialty.productId } + listOfNotNull(it.pack?.productId)
    }.toSet()

    /**
     * The size check catches shared ids. For example, convocations with 3 specialties plus a pack
     * and 2 specialties without one expect 6 ids; a single reused id collapses the set to 5 and
     * fails.
     */
    init {
        require(convocations.map { it.id }.distinct().size == convocations.size)
        require(convocations.any { it.id == defaultConvocationId })
        // Every specialty and pack must have its own product id
        require(productIds.size == convocations.sumOf { it.specialties.size + if (it.pack == null) 0 else 1 })
    }

    /**
     * The whole asset is read as text, and the reader is closed by use even if parsing fails.
     */
    private fun json(path: String): JSONObject {
        // Only plain relative asset paths are accepted
        require(!path.contains("..") && !path.startsWith("/"))
        return JSONObject(assets.open(path).bufferedReader().use { it.readText() })
    }

    /**
     * Parses the specialty asset once and passes the same root to both readers; calling topics and
     * questions separately would parse it twice.
     */
    fun content(s: Specialty): Pair<List<Topic>, List<Question>> {
        val root = json(s.asset)
        return topics(s, root) to questions(s, root)
    }

    /**
     * Each topic also opens its own content asset and, optionally, a legal asset, so one call
     * reads up to 1 + 2 × topics files.
     */
    fun topics(s: Specialty, root: JSONObject = json(s.asset)): List<Topic> = root.getJSONArray("topics").rows().map { topic ->
        val id = topic.getInt("id")
        val content = json(topic.getString("contentAsset"))
        val legalSource = topic.getString("legalAsset")
        // A blank legalAsset yields a null legal text rather than an attempt to open an empty
        // path.
        val legal = legalSource.takeIf(String::isNotBlank)?.let { asset ->
            val legal = json(asset)
            LegalText(
                title = legal.getString("title"),
                edition = legal.getString("edition"),
                url = legal.getString("url"),
                warning = legal.getString("warning"),
                sections = sections(s, id, legal.getJSONArray("sections"))
            )
        }
        Topic(
            id = id,
            title = topic.getString("title"),
            program = topic.getString("program"),
            sections = sections(s, id, content.getJSONArray("sections")),
            vitals = content.optJSONArray("vitals")?.texts().orEmpty(),
            sourceUrl = topic.getString("sourceUrl"),
            legal = legal,
            objectives = content.optJSONArray("objectives")?.texts().orEmpty(),
            appliedTitle = content.optString("appliedTitle"),
            appliedSource = content.optString("appliedSource"),
            contentStage = content.optString("contentStage"),
            developedUnits = content.optJSONArray("coverage")?.length() ?: 0,
            cards = cards(content.optJSONArray("cards"))
        )
    }
    /**
     * Legal and content sections share this id scheme. For topic 4 and raw id "intro", the section
     * id is "t4-intro", or just "intro" for legacyPreferences specialties.
     */
    private fun sections(spec: Specialty, topicId: Int, array: JSONArray): List<Section> = array.rows().map {
        Section(
            id = if (spec.legacyPreferences) it.getString("id") else "t$topicId-${it.getString("id")}",
            title = it.getString("title"),
            text = it.getString("text"),
            kind = it.getString("kind")
        )
    }

    /**
     * Applies the same rule as sections, so question references match section ids. A blank raw
     * value stays "" instead of becoming "t4-".
     */
    fun sectionKey(s: Specialty, topicId: Int, raw: String): String = when {
        raw.isBlank() -> ""
        s.legacyPreferences -> raw
        else -> "t$topicId-$raw"
    }

    /**
     * A null array gives an empty list. Text is trimmed, cards missing an id, front or back are
     * dropped, and for repeated ids the first card wins.
     */
    private fun cards(array: JSONArray?): List<StudyCard> = array?.rows()?.mapNotNull { card ->
        val front = card.optString("front").trim()
        val back = card.optString("back").trim()
        val id = card.optString("id").trim()
        if (id.isEmpty() || front.isEmpty() || back.isEmpty()) null else StudyCard(id, front, back)
    }?.distinctBy { it.id } ?: emptyList()

    fun questions(s: Specialty, root: JSONObject = json(s.asset)): List<Question> = root.getJSONArray("questions").rows().map {
        // topicId is read before building the Question because sectionKey needs it.
        val topicId = it.getInt("topicId")
        // legalIndex becomes null when the key is absent, JSON null, or negative; a non-numeric
        // value also falls back to -1 and so becomes null. A missing difficulty reads as 0, and
        // missing optional strings read as "".
        Question(
            id = it.getString("id"),
            topicId = topicId,
            stem = it.getString("stem"),
            options = it.getJSONArray("options").texts(),
            correct = it.getInt("correct"),
            explanation = it.getString("explanation"),
            reference = it.optString("reference"),
            rationales = it.optJSONArray("rationales")?.texts().orEmpty(),
            sourceUrl = it.optString("sourceUrl"),
            level = it.optString("level"),
            difficulty = it.optInt("difficulty"),
            legalIndex = if (it.has("legalIndex") && !it.isNull("legalIndex")) it.optInt("legalIndex", -1).takeIf { value -> value >= 0 } else null,
            sectionId = sectionKey(s, topicId, it.optString("sectionId"))
        )
    }
}
