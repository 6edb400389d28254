/*
 * Declares a drawing surface measured through its DrawContext, plus static helpers that fill
 * omitted arguments from a bit mask before calling the abstract draw methods. Each helper tests
 * one bit per parameter, and a set bit swaps the passed value for a fixed default or for one
 * derived from the current size or center. Offsets and sizes travel as longs that pack two floats,
 * x in the high 32 bits and y in the low 32, which subtractOffsets unpacks and repacks.
 */
package app.drawing;

import app.graphics.ColorFilter;
import app.graphics.IconHolder;
import app.graphics.ImageBitmap;
import app.graphics.Path;
import app.layout.LayoutDrawScope;
import app.support.DrawContext;
import app.support.SizeKt;
import app.units.Density;
import app.units.LayoutDirection;

public interface DrawScope extends Density {
    static void drawPainterDefault(DrawScope drawScope, IconHolder painter, long offset, long size, float alpha, ColorFilter colorFilter, int colorFilterFlags, int flags) {
        // Bit 16 keeps offset for the destination slot, and otherwise size is used there; bit 32
        // forces full alpha and bit 512 forces blend mode 1.
        long adjustedOffset = (flags & 16) != 0 ? offset : size;
        float adjustedAlpha = (flags & 32) != 0 ? 1.0f : alpha;
        int adjustedColorFilter = (flags & 512) != 0 ? 1 : colorFilterFlags;
        drawScope.drawPainter(painter, 0L, offset, adjustedOffset, adjustedAlpha, colorFilter, adjustedColorFilter);
    }

    static void drawRectDefault(DrawScope drawScope, long brush, long size, int flags) {
        // Bit 4 replaces size with the whole drawing size, and bit 64 selects blend mode 3 instead
        // of 0; topLeft and style are always 0L and Fill.
        long defaultSize = (flags & 4) != 0 ? subtractOffsets(drawScope.getSize(), 0L) : size;
        int blendMode = (flags & 64) != 0 ? 3 : 0;
        drawScope.drawRect(brush, 0L, defaultSize, Fill.INSTANCE, blendMode);
    }

    static void drawImageDefault(DrawScope drawScope, ImageBitmap image, long topLeft, float alpha, StrokeStyle style, int flags) {
        float defaultAlpha = (flags & 4) != 0 ? 1.0f : alpha;
        drawScope.drawImage(image, topLeft, defaultAlpha, (flags & 8) != 0 ? Fill.INSTANCE : style);
    }

    static void drawPathDefault(LayoutDrawScope layoutDrawScope, Path path, long topLeft, long size, long dstOffset, DrawStyle style, int flags) {
        long defaultTopLeft = (flags & 2) != 0 ? 0L : topLeft;
        // With bit 4 the size runs from topLeft to the far edge, so the path's bounds end at the
        // drawing edge wherever they start.
        long defaultSize = (flags & 4) != 0 ? subtractOffsets(layoutDrawScope.drawScope.getSize(), defaultTopLeft) : size;
        DrawStyle defaultStyle = (flags & 32) != 0 ? Fill.INSTANCE : style;
        layoutDrawScope.drawPathInBounds(path, defaultTopLeft, defaultSize, dstOffset, 1.0f, defaultStyle);
    }

    static void drawWithAlpha(DrawScope drawScope, long size, float alpha, long center, int flags) {
        // Bit 4 takes the center of the current draw context in place of the passed one.
        long defaultCenter = (flags & 4) != 0 ? drawScope.getCenter() : center;
        drawScope.drawPaint(alpha, size, defaultCenter);
    }

    static void drawPathWithOffset(DrawScope drawScope, Path path, long topLeft, long size, float alpha, DrawStyle style, int flags) {
        long defaultTopLeft = (flags & 2) != 0 ? 0L : topLeft;
        long defaultSize = (flags & 4) != 0 ? subtractOffsets(drawScope.getSize(), defaultTopLeft) : size;
        float defaultAlpha = (flags & 8) != 0 ? 1.0f : alpha;
        DrawStyle defaultStyle = (flags & 16) != 0 ? Fill.INSTANCE : style;
        drawScope.drawPath(path, defaultTopLeft, defaultSize, defaultAlpha, defaultStyle);
    }

    static long subtractOffsets(long a, long b) {
        float xDiff = Float.intBitsToFloat((int)(a >> 32)) - Float.intBitsToFloat((int)(b >> 32));
        float yDiff = Float.intBitsToFloat((int)(a & 0xFFFFFFFFL)) - Float.intBitsToFloat((int)(b & 0xFFFFFFFFL));
        // The mask keeps the sign-extended bits of a negative y out of the x half. Example: (100,
        // 50) minus (10, 5) repacks as (90, 45).
        return (long)Float.floatToRawIntBits(xDiff) << 32 | (long)Float.floatToRawIntBits(yDiff) & 0xFFFFFFFFL;
    }

    static void drawImageRectDefault(DrawScope drawScope, ImageBitmap image, Path path, float alpha, StrokeStyle style, int flags) {
        float defaultAlpha = (flags & 4) != 0 ? 1.0f : alpha;
        DrawStyle defaultStyle = (flags & 8) != 0 ? Fill.INSTANCE : style;
        // Bit 32 picks filter quality 3, and otherwise 0 is passed.
        int filterQuality = (flags & 32) != 0 ? 3 : 0;
        drawScope.drawImageRect(image, path, defaultAlpha, defaultStyle, filterQuality);
    }

    /**
     * The center is derived from the context size on each call rather than stored, so it follows
     * the current size.
     */
    default long getCenter() {
        return SizeKt.getCenter(this.getDrawContext().getSize());
    }

    DrawContext getDrawContext();

    default long getSize() {
        return this.getDrawContext().getSize();
    }

    void drawImage(ImageBitmap image, long offset, float alpha, DrawStyle style);

    void drawImageRect(ImageBitmap image, Path path, float alpha, DrawStyle style, int filterQuality);

    LayoutDirection getLayoutDirection();

    void drawRect(long brush, long topLeft, long size, DrawStyle style, int blendMode);

    void drawPath(Path path, long topLeft, long size, float alpha, DrawStyle style);

    void drawPaint(float alpha, long brush, long center);

    void drawPainter(IconHolder painter, long offset, long size, long dstOffset, float alpha, ColorFilter colorFilter, int blendMode);
}
