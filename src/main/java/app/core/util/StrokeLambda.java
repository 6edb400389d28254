/*
 * Callback with two behaviours picked by kind. Kind 0 draws a path with a paint inside a
 * LayoutDrawScope after shifting the draw transform horizontally by scale. Kind 1 is a frame
 * callback that advances an AnimationStepper toward AnimationStepper.TARGET by the time since the
 * previous frame and passes the change in value to a callback.
 */
package app.core.util;

import animation.AnimationStepper;
import callbacks.ActionCallback;
import core.UnitValue;
import app.live.LiveDispatcher;
import drawing.DrawContextHandle;
import drawscope.DrawScopeHandle;
import drawutil.DrawScopes;
import graphics.CanvasHandle;
import graphics.DrawPath;
import graphics.PaintStyle;
import layout.LayoutDrawScope;
import mathutil.MathUtils;
import vectors.AnimVector1D;

public final class StrokeLambda implements ActionCallback {
    public final int kind;
    /**
     * The horizontal offset in kind 0; in kind 1 a divisor for elapsed frame time, where 0 means
     * jump to the end.
     */
    public final float scale;
    public final Object target;
    /**
     * The PaintStyle in kind 0 and the receiver of the value delta in kind 1.
     */
    public final Object callback;

    public StrokeLambda(float scale, DrawPath path, PaintStyle paint) {
        this.kind = 0;
        this.scale = scale;
        this.target = path;
        this.callback = paint;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                float scale = this.scale;
                DrawPath path = (DrawPath) this.target;
                PaintStyle paint = (PaintStyle) this.callback;
                LayoutDrawScope layoutDrawScope = (LayoutDrawScope) obj;
                layoutDrawScope.prepare();
                DrawScopeHandle drawScope = layoutDrawScope.drawScope;
                DrawContextHandle drawContext = drawScope.drawContext;
                // The size is captured before drawing so the finally block can restore it even if
                // drawing throws.
                long previousSize = drawContext.size();
                drawContext.canvas().save();
                try {
                    LiveDispatcher transform = (LiveDispatcher) drawContext.transform;
                    transform.translateBy(scale, 0.0f);
                    CanvasHandle canvas = ((DrawContextHandle) transform.target).canvas();
                    int pivotBits = (int) 0L;
                    canvas.translate(Float.intBitsToFloat(pivotBits), Float.intBitsToFloat(pivotBits));
                    canvas.commit();
                    canvas.translate(-Float.intBitsToFloat(pivotBits), -Float.intBitsToFloat(pivotBits));
                    drawScope.drawPath(path, paint);
                } finally {
                    DrawScopes.restoreSize(drawContext, previousSize);
                }
                break;
            }
            default: {
                AnimationStepper stepper = (AnimationStepper) this.target;
                ActionCallback actionCallback = (ActionCallback) this.callback;
                long frameTime = (Long) obj;
                // Long.MIN_VALUE marks a stepper that has not seen a frame yet; adopting the first
                // frame time makes its elapsed time 0.
                if (stepper.lastFrameNanos == Long.MIN_VALUE) {
                    stepper.lastFrameNanos = frameTime;
                }
                float current = stepper.value;
                AnimVector1D currentVector = new AnimVector1D(current);
                float scale = this.scale;
                AnimVector1D goal = AnimationStepper.TARGET;
                // With scale 0 the play time is the spec's full duration, landing on the target at
                // once; otherwise elapsed nanos are divided by scale, e.g. 16000000 ns at scale 2
                // gives 8000000.
                long playTime = scale == 0.0f ? stepper.spec.durationNanos(new AnimVector1D(current), goal, stepper.velocity) : MathUtils.roundToLong((frameTime - stepper.lastFrameNanos) / scale);
                // The spec is evaluated from the current value on each frame, so playTime covers
                // only the time since the previous frame.
                float next = ((AnimVector1D) stepper.spec.valueAt(playTime, currentVector, goal, stepper.velocity)).value;
                stepper.velocity = (AnimVector1D) stepper.spec.velocityAt(playTime, currentVector, goal, stepper.velocity);
                stepper.lastFrameNanos = frameTime;
                // delta is old minus new, e.g. 10 to 7 gives 3, so it is positive when the value
                // falls.
                float delta = stepper.value - next;
                stepper.value = next;
                actionCallback.invoke(Float.valueOf(delta));
                break;
            }
        }
        return UnitValue.INSTANCE;
    }

    public StrokeLambda(AnimationStepper stepper, float scale, ActionCallback actionCallback) {
        this.kind = 1;
        this.target = stepper;
        this.scale = scale;
        this.callback = actionCallback;
    }
}
