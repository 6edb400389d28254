package app.insert

/** What became of text handed to a field: inserted as [InsertSuccess.text], or refused for a reason. */
sealed interface InsertResult

data class InsertSuccess(val text: String) : InsertResult

data class InsertFailure(val reason: String) : InsertResult
