/*
 * Click handler that stops the speech player, then selects the specialty's role in the model.
 */
package com.norvavia.rtveprep

class SpecialtySelectAction(private val audio: SpeechPlayer, private val model: StudyModel, private val specialty: Specialty) : () -> Unit {
    override fun invoke() {
        audio.stop()
        model.selectRole(specialty.id)
    }
}
