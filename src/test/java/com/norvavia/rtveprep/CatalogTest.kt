/*
 * Loads the catalog bundled in the app's assets and checks the structural rules the app relies on.
 * For the default convocation it checks unique specialty ids, pack membership and the product
 * count. For every available specialty it checks topic, section and question integrity, and that
 * enough questions exist for that specialty's exam policy.
 */
package com.norvavia.rtveprep

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val repository = CatalogRepository(ApplicationProvider.getApplicationContext<android.app.Application>().assets)

    @Test
    fun bundledCatalogLoadsWithItsRules() {
        val convocation = repository.convocations.single { it.id == repository.defaultConvocationId }
        val ids = convocation.specialties.map { it.id }
        assertEquals(ids.distinct(), ids)
        assertTrue(convocation.pack!!.specialtyIds.all { it in ids })
        // One product per specialty plus one for the pack.
        assertEquals(convocation.specialties.size + 1, repository.productIds.size)
        // At least one unavailable specialty must exist, so that case stays covered.
        assertTrue(convocation.specialties.any { !it.available })
        for (specialty in convocation.specialties.filter { it.available }) {
            val (topics, questions) = repository.content(specialty)
            assertTrue(topics.size >= 3 && topics.first().id in specialty.freeTopicIds)
            assertEquals(questions.map { it.id }.distinct().size, questions.size)
            // Section ids must be unique across all topics, counting both ordinary and legal
            // sections.
            val sections = topics.flatMap { it.sections + it.legal?.sections.orEmpty() }.map { it.id }
            assertEquals(sections.distinct(), sections)
            // every link of a question names a section of its own topic
            for (q in questions) {
                val topic = topics.single { it.id == q.topicId }
                assertTrue(q.id, q.sectionId.isBlank() || topic.sections.any { it.id == q.sectionId })
                // legalIndex indexes the topic's legal sections, so a question that sets it
                // requires its topic to have a legal part.
                assertTrue(q.id, q.legalIndex == null || q.legalIndex!! < topic.legal!!.sections.size)
                assertTrue(q.id, q.options.size == 4 && q.correct in 0..3 && q.rationales.size == 4)
            }
            assertTrue(questions.count { it.topicId == topics.first().id } > specialty.demoQuestionCount)
            val exam = specialty.exam
            // Integer arithmetic: with practiceCount 60 and reservePercent 20 this needs 60 + 1200
            // / 100 = 72 questions.
            assertTrue(questions.size >= exam.practiceCount + exam.practiceCount * exam.reservePercent / 100)
            if (exam.mode == "choice") assertTrue(StudyCore.choiceExam(questions, exam).size >= exam.mandatoryCount + exam.choicePoolCount)
        }
        // The "informatica" specialty must have more than 30 questions in topic 1.
        assertTrue(repository.content(convocation.specialties.first { it.id == "informatica" }).second.count { it.topicId == 1 } > 30)
    }
}
