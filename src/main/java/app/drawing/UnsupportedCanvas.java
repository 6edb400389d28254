/*
 * Supplies a Canvas that refuses all work. Its single shared instance answers every drawing,
 * clipping, transform and save or restore call by throwing UnsupportedOperationException. Any code
 * path that draws through it therefore fails at its first call instead of silently drawing
 * nothing.
 */
package app.drawing;

import app.geometry.Rect;
import app.graphics.Canvas;
import app.graphics.IconHolder;
import app.graphics.ImageBitmap;
import app.graphics.Paint;

public final class UnsupportedCanvas implements Canvas {
    /**
     * It keeps no state, so one instance serves every holder.
     */
    public static final UnsupportedCanvas INSTANCE = new UnsupportedCanvas();

    @Override
    public final void drawIcon(IconHolder image, Paint paint) {
        // Throws before touching image or paint, so null arguments fail the same way.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void drawLine(long start, long end, Paint paint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void drawRect(Rect rect, Paint paint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void translate(float dx, float dy) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void drawRectFloats(float left, float top, float right, float bottom, Paint paint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void drawRoundRect(float left, float top, float right, float bottom, float radiusX, float radiusY, Paint paint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clipRect(float left, float top, float right, float bottom, int clipOp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void drawImage(ImageBitmap image, Paint paint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void scale(float sx, float sy) {
        throw new UnsupportedOperationException();
    }

    /**
     * save throws, so a save and restore pair wrapped around drawing fails at the save and the
     * body never runs.
     */
    @Override
    public final void save() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void restore() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void rotate(float degrees, long pivot, Paint paint) {
        throw new UnsupportedOperationException();
    }

    /**
     * Layer saves fail the same way as plain saves, so no layer is ever left to restore.
     */
    @Override
    public final void saveLayer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void restoreLayer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void drawImageFilter(ImageBitmap image, int filterQuality) {
        throw new UnsupportedOperationException();
    }

    /**
     * Matrix changes throw as well, so no transform ever takes effect here.
     */
    @Override
    public final void concat(float[] matrix) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void resetMatrix() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void drawPicture(IconHolder image, long start, long end, long strokeWidth, Paint paint) {
        // Like every other method, this one throws without using its arguments.
        throw new UnsupportedOperationException();
    }
}
