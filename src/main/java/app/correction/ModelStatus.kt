package app.correction

/** Whether an offline engine can run here; the first failing check decides. */
enum class ModelStatus { READY, UNSUPPORTED_CPU, NO_LIBRARY, NO_MODEL }
