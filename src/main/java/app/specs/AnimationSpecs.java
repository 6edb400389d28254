/*
 * Builds a fixed table of shared animation specs and interpolator pairs when the class
 * initializes, and offers one helper that converts a value back through a TwoWayConverter. Static
 * fields and static blocks run top to bottom in source order. Each spec is therefore built once,
 * in that order, the first time the class is touched. Every AnimationSpec here takes 2 as its
 * first argument, paired with a mapper and with an easing or a converter.
 */
package app.specs;

import app.animation.IndexedEasing;
import app.conversion.AnimationScope;
import app.conversion.TwoWayConverter;
import app.core.IndexedMapper;
import app.support.AnimationSpec;

/**
 * The class is abstract and has only static members, so it is used through its fields and its
 * helper rather than through instances.
 */
public abstract class AnimationSpecs {
    static {
        new AnimationSpec(2, new IndexedMapper(7), new IndexedEasing(15));
    }

    public static final AnimationSpec animationSpec2 = new AnimationSpec(2, new IndexedMapper(14), new IndexedEasing(27));
    public static final AnimationSpec animationSpec3 = new AnimationSpec(2, new IndexedMapper(22), new IndexedConverter(0));
    public static final AnimationSpec animationSpec4 = new AnimationSpec(2, new IndexedMapper(24), new IndexedConverter(1));
    public static final AnimationSpec animationSpec5 = new AnimationSpec(2, new IndexedMapper(25), new IndexedConverter(2));
    public static final AnimationSpec animationSpec6 = new AnimationSpec(2, new IndexedMapper(12), new IndexedEasing(24));
    public static final AnimationSpec animationSpec7 = new AnimationSpec(2, new IndexedMapper(23), new IndexedConverter(3));
    public static final AnimationSpec animationSpec8 = new AnimationSpec(2, new IndexedMapper(26), new IndexedConverter(4));
    public static final AnimationSpec animationSpec9 = new AnimationSpec(2, new IndexedMapper(27), new IndexedConverter(5));
    public static final AnimationSpec animationSpec10 = new AnimationSpec(2, new IndexedMapper(28), new IndexedEasing(14));
    public static final AnimationSpec animationSpec11 = new AnimationSpec(2, new IndexedMapper(8), new IndexedEasing(16));
    public static final AnimationSpec animationSpec12 = new AnimationSpec(2, new IndexedMapper(9), new IndexedEasing(17));
    public static final AnimationSpec animationSpec13 = new AnimationSpec(2, new IndexedMapper(10), new IndexedEasing(18));
    public static final AnimationSpec animationSpec14 = new AnimationSpec(2, new IndexedMapper(11), new IndexedEasing(19));
    public static final AnimationSpec animationSpec15 = new AnimationSpec(2, new IndexedMapper(13), new IndexedEasing(20));

    static {
        new AnimationSpec(2, new IndexedMapper(15), new IndexedEasing(21));
    }

    public static final AnimationSpec animationSpec17 = new AnimationSpec(2, new IndexedMapper(16), new IndexedEasing(22));
    /**
     * Reading the static fields of BackButtonView and FloatConverter makes Java initialize those
     * classes first if they are not initialized yet.
     */
    public static final InterpolatorPair interpolatorPair1 = new InterpolatorPair(BackButtonView.combiner, FloatConverter.mapper);
    /**
     * In each pair the first argument becomes the combiner used by convertFromVector, and the
     * second becomes the mapper used by convertToVector.
     */
    public static final InterpolatorPair interpolatorPair2 = new InterpolatorPair(new IndexedMapper(17), new IndexedEasing(23));
    public static final InterpolatorPair interpolatorPair3 = new InterpolatorPair(new IndexedMapper(18), new IndexedEasing(25));
    public static final AnimationSpec animationSpec18 = new AnimationSpec(2, new IndexedMapper(19), new IndexedEasing(26));
    public static final AnimationSpec animationSpec19 = new AnimationSpec(2, new IndexedMapper(20), new IndexedEasing(28));
    public static final AnimationSpec animationSpec20 = new AnimationSpec(2, new IndexedMapper(21), new IndexedEasing(29));

    /**
     * Returns the converted value, or Boolean.FALSE when the input is null or the conversion
     * yields null, so the result is never null. Example: a null value skips the converter
     * entirely.
     */
    public static final Object invokeOrFalse(Object value, TwoWayConverter converter, AnimationScope scope) {
        if (value != null) {
            // The scope is passed first and the input value second.
            Object converted = converter.convertFromVector(scope, value);
            if (converted != null) {
                return converted;
            }
        }
        return Boolean.FALSE;
    }
}
