package model

/**
 * Starting values of the contact form's state.
 */
object DispatcherFactory {
    fun emptyMissingFields() = MissingFields(
        nameMissing = false,
        subjectMissing = false,
        messageMissing = false,
        emailMissing = false,
        missingRequiredCustomFields = emptyList()
    )
}
