/*
 * Suspendable block with two bodies picked by phase. Phase 1 is built from a Context; it passes
 * the Boolean given to invoke, with that Context and the RescheduleReceiver class, to
 * ComponentSwitch.setComponentEnabled. Phase 0 is built from a MutableValue and clears the
 * Timestamped it holds. invoke builds a fresh copy through create and runs the body on it.
 */
package app.core.util;

import android.content.Context;

import androidx.work.impl.background.systemalarm.RescheduleReceiver;

import callbacks.BinaryCallback;
import continuations.Resumable;
import core.Results;
import core.UnitValue;
import coroutines.SuspendBlock;
import interaction.Timestamped;
import runtime.MutableValue;
import scopes.CoroutineScope2;
import workutil.ComponentSwitch;

public final class ReceiverResetCoroutine extends SuspendBlock implements BinaryCallback {
    public final int phase;
    /**
     * Holds a Context in phase 1 and a MutableValue in phase 0, despite its name.
     */
    public final Object context;
    /**
     * In phase 1 create sets it from the invoke argument; phase 0 copies it along.
     */
    public boolean enabled;

    public ReceiverResetCoroutine(Context context, Resumable continuation) {
        super(2, continuation);
        this.phase = 1;
        this.context = context;
    }

    @Override
    public final Resumable create(Resumable continuation, Object obj) {
        switch (this.phase) {
            case 0:
                // Phase 0 ignores obj and copies the template's value and flag.
                ReceiverResetCoroutine receiverResetCoroutine = new ReceiverResetCoroutine((MutableValue) this.context, this.enabled, continuation);
                return receiverResetCoroutine;
            default:
                ReceiverResetCoroutine receiverResetCoroutine2 = new ReceiverResetCoroutine((Context) this.context, continuation);
                receiverResetCoroutine2.enabled = (Boolean) obj;
                return receiverResetCoroutine2;
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.phase) {
            case 0: {
                CoroutineScope2 coroutineScope2 = (CoroutineScope2) obj;
                ReceiverResetCoroutine receiverResetCoroutine = (ReceiverResetCoroutine) create((Resumable) obj2, coroutineScope2);
                UnitValue unit = UnitValue.INSTANCE;
                receiverResetCoroutine.runBody(unit);
                return unit;
            }
            default: {
                Boolean boolValue = (Boolean) obj;
                // Unboxing here makes a null argument fail with NullPointerException before any
                // copy is created.
                boolValue.booleanValue();
                ReceiverResetCoroutine receiverResetCoroutine2 = (ReceiverResetCoroutine) create((Resumable) obj2, boolValue);
                UnitValue unit2 = UnitValue.INSTANCE;
                receiverResetCoroutine2.runBody(unit2);
                return unit2;
            }
        }
    }

    @Override
    public final Object runBody(Object obj) {
        // Both bodies rethrow a failed resume value before doing any work.
        int phase = this.phase;
        UnitValue unit = UnitValue.INSTANCE;
        Object target = this.context;
        switch (phase) {
            case 0: {
                MutableValue value = (MutableValue) target;
                Results.throwIfFailure(obj);
                // The value is cleared only when something is stored; nothing new is written.
                if (((Timestamped) value.getValue()) != null) {
                    value.setValue(null);
                }
                return unit;
            }
            default: {
                Results.throwIfFailure(obj);
                boolean enabled = this.enabled;
                ComponentSwitch.setComponentEnabled((Context) target, RescheduleReceiver.class, enabled);
                return unit;
            }
        }
    }

    public ReceiverResetCoroutine(MutableValue value, boolean enabled, Resumable continuation) {
        super(2, continuation);
        this.phase = 0;
        this.context = value;
        this.enabled = enabled;
    }
}
