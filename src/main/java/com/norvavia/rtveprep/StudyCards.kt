/*
 * Builds review cards for a topic, grades them into ReviewRecords and orders them for study. Cards
 * come from topic.cards or, when that list is empty, are derived from the vitals. Records are
 * looked up under key(card id), which order, dueCount and newCount all share.
 */
package com.norvavia.rtveprep

object StudyCards {
    const val UNKNOWN = 0
    const val DOUBT = 1
    const val KNOWN = 2
    fun key(cardId: String) = "card:$cardId"
    fun fromVitals(topicId: Int, title: String, vitals: List<String>) = vitals.mapIndexed { index, vital ->
        val term = vital.substringBefore(':').trim().takeIf { vital.contains(':') && it.isNotEmpty() && it.length < 100 }
        StudyCard("v$topicId-$index", if (term != null) "¿Qué significa o implica $term?" else "Punto ${index + 1} · $title", vital)
    }
    fun forTopic(topic: Topic) = topic.cards.ifEmpty { fromVitals(topic.id, topic.title, topic.vitals) }
    // 0 falla, 1 duda, 2 sabe.
    fun rate(previous: ReviewRecord?, rating: Int, now: Long): ReviewRecord {
        require(rating in 0..2)
        // A failure records no rating, while DOUBT and KNOWN record a success carrying the rating.
        // Values outside 0..2 make require throw.
        return if (rating == UNKNOWN) LearningCore.record(previous, false, false, null, now)
        else LearningCore.record(previous, true, false, rating, now)
    }
    fun isDue(record: ReviewRecord?, now: Long) = record != null && record.due <= now
    /**
     * Due cards come first, earliest due first, then cards with no record, then cards scheduled
     * later, also sorted by due.
     */
    fun order(cards: List<StudyCard>, records: Map<String, ReviewRecord>, now: Long) =
        cards.filter { isDue(records[key(it.id)], now) }.sortedBy { records[key(it.id)]!!.due } +
            cards.filter { records[key(it.id)] == null } +
            cards.filter { records[key(it.id)]?.due?.let { due -> due > now } ?: false }.sortedBy { records[key(it.id)]!!.due }
    fun dueCount(cards: List<StudyCard>, records: Map<String, ReviewRecord>, now: Long) = cards.count { isDue(records[key(it.id)], now) }
    fun newCount(cards: List<StudyCard>, records: Map<String, ReviewRecord>) = cards.count { !records.containsKey(key(it.id)) }
}
