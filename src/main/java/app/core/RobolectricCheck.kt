package app.core

import android.os.Build

/** Non-null only when the build fingerprint is "robolectric", i.e. when running under Robolectric. */
val ROBOLECTRIC_ENV: RobolectricEnv? =
  if (Build.FINGERPRINT.lowercase() == "robolectric") RobolectricEnv() else null
