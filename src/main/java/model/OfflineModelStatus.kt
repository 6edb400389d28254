package model

/** Whether the on-device Whisper model can run: the status WhisperSupport.checkStatus returns. */
typealias OfflineModelStatus = app.correction.ModelStatus
