// Stand-in for Mojang's DataFixerUpper com.mojang.serialization.Codec: turns a value into stored data (here NBT tags) and back.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    /**
     * Mojang's encodeStart and parse also take DynamicOps; these take none.
     */
    DataResult<Object> encodeStart(A value);

    DataResult<A> parse(Object data);

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public DataResult<Object> encodeStart(S value) {
                return base.encodeStart(from.apply(value));
            }

            @Override
            public DataResult<S> parse(Object data) {
                return base.parse(data).flatMap(a -> to.apply(a).flatMap(DataResult::success));
            }
        };
    }
}
