/*
 * Routes a single-argument UI callback to the activity's viewModel, with caseIndex fixed at
 * construction choosing both the argument type and the action. Cases 0, 10 and any unmatched index
 * cast the argument to Boolean and call updatePhononFlag directly. Every other case casts the
 * argument to its own type and passes u8.x_2.x the object from
 * androidx.lifecycle.v0_2.i(viewModel), together with an object built from the viewModel, the
 * argument, null and a trailing numeric selector. No state is kept beyond the two constructor
 * fields, so one instance can be invoked any number of times.
 */
package app.fluent.ui

import com.pelvora.fluent.MainActivity
import app.correction.SessionMode
import app.voice.state.ModelLoadCoroutine
import app.voice.state.RefreshStateCoroutine
import app.voice.state.SendPromptCoroutine

/**
 * caseIndex is read on every invoke and never changes; any index outside 0..10 behaves exactly
 * like case 0.
 */
class MainActivityCallback(
    val activity: MainActivity,
    val caseIndex: Int
) : j8.c_2 {

    /**
     * Each branch casts p0 with an unchecked `as`, so a value of the wrong type for its case
     * throws ClassCastException before the viewModel is reached; every branch returns Unit.
     */
    override fun invoke(p0: Any): Any {
        when (caseIndex) {
            0 -> {
                activity.viewModel.updatePhononFlag(p0 as Boolean)
                return Unit
            }

            // Cases 1, 3 and 9 all build androidx.lifecycle.k0_2 and differ only in the payload
            // type (SessionMode, List, Set) and the trailing selector (27, 29, 26), so the
            // selector has to match the payload or k0_2 receives a value of an unexpected type.
            1 -> {
                val mode = p0 as SessionMode
                val viewModel = activity.viewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    androidx.lifecycle.k0_2(viewModel, mode, null, 27),
                    3
                )

                return Unit
            }

            2 -> {
                val text = p0 as String
                val viewModel = activity.viewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    SendPromptCoroutine(viewModel, text, null, 1),
                    3
                )

                return Unit
            }

            3 -> {
                val models = p0 as List<*>
                val viewModel = activity.viewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    androidx.lifecycle.k0_2(viewModel, models, null, 29),
                    3
                )

                return Unit
            }

            // Cases 4 and 7 build the same RefreshStateCoroutine from the Boolean and differ only
            // in the trailing selector, 4 versus 0.
            4 -> {
                val phonon = p0 as Boolean
                val viewModel = activity.viewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    RefreshStateCoroutine(viewModel, phonon, null, 4),
                    3
                )

                return Unit
            }

            // Cases 5 and 8 mirror cases 4 and 7 for ModelLoadCoroutine with an Int payload, using
            // selector 0 here and 1 in case 8.
            5 -> {
                val first = p0 as Int
                val viewModel = activity.viewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    ModelLoadCoroutine(viewModel, first, null, 0),
                    3
                )

                return Unit
            }

            // This is the only case with a Float payload, and the only one whose object, m2.c_2,
            // is built without a trailing selector.
            6 -> {
                val value = p0 as Float
                val viewModel = activity.viewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    m2.c_2(viewModel, value, null),
                    3
                )

                return Unit
            }

            7 -> {
                val phonon = p0 as Boolean
                val viewModel = activity.viewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    RefreshStateCoroutine(viewModel, phonon, null, 0),
                    3
                )

                return Unit
            }

            8 -> {
                val first = p0 as Int
                val viewModel = activity.viewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    ModelLoadCoroutine(viewModel, first, null, 1),
                    3
                )

                return Unit
            }

            9 -> {
                val values = p0 as Set<*>
                val viewModel = activity.viewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    androidx.lifecycle.k0_2(viewModel, values, null, 26),
                    3
                )

                return Unit
            }

            10 -> {
                activity.viewModel.updatePhononFlag(p0 as Boolean)
                return Unit
            }
            else -> {
                activity.viewModel.updatePhononFlag(p0 as Boolean)
                return Unit
            }
        }
    }
}
