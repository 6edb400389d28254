package app.fluent.engine

/** MainViewModel's name for the Phonon model installer. */
typealias PhononInstaller = app.speech.PhononModelInstaller
