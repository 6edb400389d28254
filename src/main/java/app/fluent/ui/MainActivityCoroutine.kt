/*
 * Runs one of two suspending sequences for MainActivity as a hand-written coroutine state machine.
 * With caseIndex 0 it awaits SessionManager.signInWithGoogle. Any other index passes the
 * activity's field f, Lifecycle.State.RESUMED and an f3.a_2 block to androidx.lifecycle.v0_2.j.
 * invoke goes through h to create a fresh instance with the same activity and case, then calls
 * j(Unit). j moves coroutineState from 0 to 1 before the suspending call and finishes with Unit
 * when it is resumed in state 1.
 */
package app.fluent.ui

import androidx.lifecycle.Lifecycle
import com.pelvora.fluent.MainActivity
import app.auth.SessionManager

class MainActivityCoroutine(
    val activity: MainActivity,
    completion: a8.c_2?,
    val caseIndex: Int
) : c8.i_2(2, completion), j8.e_2 {

    /**
     * 0 means not started and 1 means the suspending call has been made; any other value makes j
     * throw IllegalStateException.
     */
    var coroutineState = 0

    /**
     * Returns a new instance rather than reusing this one, so each invoke starts from
     * coroutineState 0; every index other than 0 collapses to 1.
     */
    override fun h(completion: a8.c_2?, value: Any?): a8.c_2 {
        when (caseIndex) {
            0 -> return MainActivityCoroutine(activity, completion, 0)
            else -> return MainActivityCoroutine(activity, completion, 1)
        }
    }

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val scope = p0 as u8.v_2
        val completion = p1 as a8.c_2
        when (caseIndex) {
            0 -> return (h(completion, scope) as MainActivityCoroutine).j(Unit)
            else -> return (h(completion, scope) as MainActivityCoroutine).j(Unit)
        }
    }

    override fun j(p0: Any?): Any? {

        when (caseIndex) {

            0 -> {
                when (coroutineState) {
                    0 -> {
                        v7.a_2.e(p0)
                        // The state is set before the call, so a later resume enters branch 1
                        // instead of calling signInWithGoogle a second time.
                        coroutineState = 1

                        val outcome =
                            SessionManager.signInWithGoogle(
                                activity,
                                this
                            )
                        if (outcome == b8.a_2.COROUTINE_SUSPENDED) {
                            return outcome
                        }
                    }

                    1 -> v7.a_2.e(p0)

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return Unit
            }

            else -> {
                // result starts as the suspended marker, so the comparison below can tell a
                // suspension apart from an immediate completion.
                var result: Any? = b8.a_2.COROUTINE_SUSPENDED

                when (coroutineState) {
                    0 -> {
                        v7.a_2.e(p0)

                        val owner: b.q_2 = activity

                        coroutineState = 1
                        // Runs the background task while the activity is at least resumed
                        val status =
                            androidx.lifecycle.v0_2.j(
                                owner.f,
                                Lifecycle.State.RESUMED,
                                f3.a_2(owner, null, 1),
                                this
                            )

                        // A status equal to the marker is returned unchanged so that the caller
                        // suspends; any other status means the call finished at once, and Unit is
                        // returned.
                        if (status == result) {
                            result = status
                        } else {
                            result = Unit
                        }
                    }

                    1 -> {
                        v7.a_2.e(p0)
                        result = Unit
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                return result
            }
        }
    }
}
