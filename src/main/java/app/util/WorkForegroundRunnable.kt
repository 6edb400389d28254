/*
 * Holds ID zero and TAG built from "WorkForegroundRunnable".
 */
package app.util

import k5.s_2

object WorkForegroundRunnable {
    const val ID: Int = 0
    val TAG: String = s_2.f("WorkForegroundRunnable")
}
