/*
 * Adapts two functions to a TwoWayConverter. convertToVector applies the one-argument mapper to
 * the value, and convertFromVector hands the scope and the vector, scope first, to the
 * two-argument combiner.
 */
package app.specs;

import app.conversion.AnimationScope;
import app.conversion.TwoWayConverter;
import app.functions.ActionCallback;
import app.functions.Function2;

public final class InterpolatorPair implements TwoWayConverter {
    public final Function2 combiner;
    public final ActionCallback mapper;

    public InterpolatorPair(Function2 combiner, ActionCallback mapper) {
        this.combiner = combiner;
        this.mapper = mapper;
    }

    @Override
    public final Object convertToVector(Object animatable) {
        return this.mapper.invoke(animatable);
    }

    @Override
    public final Object convertFromVector(AnimationScope animationScope, Object animationVector) {
        return this.combiner.invoke(animationScope, animationVector);
    }
}
