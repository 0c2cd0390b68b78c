/*
 * Click handler that opens the topic through the model by its id.
 */
package com.norvavia.rtveprep

class TopicOpenClick(
    private val model: StudyModel,
    private val topic: Topic
) : () -> Unit {
    override fun invoke() {
        model.openTopic(topic.id)
    }
}
