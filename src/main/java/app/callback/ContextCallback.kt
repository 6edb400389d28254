/*
 * A function object that ignores its Context and returns r_2.f.
 */
package app.callback

import android.content.Context
import w7.r_2

object ContextCallback : (Context) -> Any {
    override fun invoke(it: Context): Any = r_2.f
}
