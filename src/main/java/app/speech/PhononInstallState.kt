package app.speech

/** Install state of the Phonon model, published by [PhononModelInstaller.mutableState]. */
interface PhononInstallState {
    object Idle : PhononInstallState
}

/** Extracting the downloaded archive. */
object Installing : PhononInstallState

/** The model is installed and usable. */
object PhononReady : PhononInstallState

/** No model on the device (never downloaded, or deleted). */
object PhononNotInstalled : PhononInstallState
