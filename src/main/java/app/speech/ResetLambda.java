/*
 * Reloads PhononManager for an OfflineSpeechEngine's app context when invoked; both case indexes
 * behave the same. invoke builds a fresh copy through h and runs its j at once with v7.y_2.a.
 */
package app.speech;

import java.util.concurrent.locks.ReentrantLock;

public final class ResetLambda extends c8.i_2 implements j8.e_2 {
    public final int caseIndex;
    public final OfflineSpeechEngine manager;

    public ResetLambda(OfflineSpeechEngine manager, a8.c_2 continuation, int caseIndex) {
        super(2, continuation);
        this.caseIndex = caseIndex;
        this.manager = manager;
    }

    @Override
    public final a8.c_2 h(a8.c_2 continuation, Object obj) {
        // Any caseIndex other than 0 produces a copy with index 1; the obj argument is not used.
        switch (caseIndex) {
            case 0:
                return new ResetLambda(manager, continuation, 0);
            default:
                return new ResetLambda(manager, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke receives the continuation second and hands it to h first.
        switch (caseIndex) {
            case 0:
                ((ResetLambda) h((a8.c_2) obj2, (u8.v_2) obj)).j(v7.y_2.a);
                return v7.y_2.a;
            default:
                ((ResetLambda) h((a8.c_2) obj2, (u8.v_2) obj)).j(v7.y_2.a);
                return v7.y_2.a;
        }
    }

    @Override
    public final Object j(Object obj) {
        switch (caseIndex) {
            case 0: {
                // v7.a_2.e runs on the incoming value before the reload; the method then returns
                // v7.y_2.a.
                v7.a_2.e(obj);
                ReentrantLock reentrantLock = PhononManager.lock;
                OfflineSpeechEngine manager = this.manager;
                PhononManager.reload(manager.appContext);
                return v7.y_2.a;
            }
            default: {
                v7.a_2.e(obj);
                ReentrantLock reentrantLock2 = PhononManager.lock;
                OfflineSpeechEngine manager2 = this.manager;
                PhononManager.reload(manager2.appContext);
                return v7.y_2.a;
            }
        }
    }
}
