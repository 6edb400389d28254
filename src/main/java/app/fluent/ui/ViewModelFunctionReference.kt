/*
 * A bound one-argument reference whose receiver, held in the superclass field f, is cast to
 * MainViewModel in cases 0 to 6 and to x0.b_2 otherwise. caseIndex is fixed at construction and
 * chooses both the argument type and the object passed, along with the viewModel's
 * androidx.lifecycle.v0_2.i result, to u8.x_2.x. The other constructor values go unchanged to
 * kotlin.jvm.internal.a_2.
 */
package app.fluent.ui

import app.correction.EngineType
import app.voice.state.MainViewModel
import app.voice.state.RefreshStateCoroutine
import app.voice.state.SendPromptCoroutine

/**
 * The parameter order differs from the superclass: receiver comes second and flags sixth here, and
 * the super call reorders them, so callers must follow this constructor's order.
 */
class ViewModelFunctionReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val caseIndex: Int
) : kotlin.jvm.internal.a_2(arity, flags, owner, receiver, name, signature), j8.c_2 {

    override fun invoke(p0: Any): Any {
        when (caseIndex) {
            // Cases 0, 2 and 4 each build a RefreshStateCoroutine from the Boolean, with selectors
            // 2, 3 and 5. Cases 1, 5 and 6 build a SendPromptCoroutine from the String, with
            // selectors 0, 3 and 2. A wrong caseIndex therefore picks a different selector without
            // any error.
            0 -> {
                val flag = p0 as Boolean
                val viewModel = f as MainViewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    RefreshStateCoroutine(viewModel, flag, null, 2),
                    3
                )
                return Unit
            }

            1 -> {
                val text = p0 as String
                val viewModel = f as MainViewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    SendPromptCoroutine(viewModel, text, null, 0),
                    3
                )
                return Unit
            }

            2 -> {
                val flag = p0 as Boolean
                val viewModel = f as MainViewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    RefreshStateCoroutine(viewModel, flag, null, 3),
                    3
                )
                return Unit
            }

            // This is the only case that builds androidx.lifecycle.k0_2, with an EngineType
            // payload and selector 28.
            3 -> {
                val engineType = p0 as EngineType
                val viewModel = f as MainViewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    androidx.lifecycle.k0_2(viewModel, engineType, null, 28),
                    3
                )
                return Unit
            }

            4 -> {
                val flag = p0 as Boolean
                val viewModel = f as MainViewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    RefreshStateCoroutine(viewModel, flag, null, 5),
                    3
                )
                return Unit
            }

            5 -> {
                val text = p0 as String
                val viewModel = f as MainViewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    SendPromptCoroutine(viewModel, text, null, 3),
                    3
                )
                return Unit
            }

            6 -> {
                val text = p0 as String
                val viewModel = f as MainViewModel
                u8.x_2.x(
                    androidx.lifecycle.v0_2.i(viewModel),
                    null, null,
                    SendPromptCoroutine(viewModel, text, null, 2),
                    3
                )
                return Unit
            }

            else -> {
                // Any index above 6 calls b directly on the receiver with no coroutine object, so
                // the receiver must be an x0.b_2 rather than a MainViewModel, or the cast fails.
                val argument = p0 as m2.i_2
                val receiver = f as x0.b_2
                receiver.b(argument)
                return Unit
            }
        }
    }
}
