/*
 * Wraps a no-argument call on a MainViewModel. invoke casts the bound receiver f and passes
 * u8.x_2.x the object from androidx.lifecycle.v0_2.i together with a ViewModelActionCoroutine
 * using selector 4.
 */
package app.fluent.ui

import app.voice.state.MainViewModel
import viewmodel.ViewModelActionCoroutine

class ViewModelDispatchAction(
    arity: Int,
    flags: Int,
    owner: Class<*>,
    receiver: Any?,
    name: String,
    signature: String
) : kotlin.jvm.internal.a_2(arity, flags, owner, receiver, name, signature), j8.a_2 {

    override fun invoke(): Any {
        val viewModel = f as MainViewModel
        val scope = androidx.lifecycle.v0_2.i(viewModel)
        u8.x_2.x(scope, null, null, ViewModelActionCoroutine(viewModel, null, 4), 3)
        return Unit
    }
}
