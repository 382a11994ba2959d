// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: writes a value to a buffer and reads it back.
package net.minecraft.network.codec;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Only decode, encode and composites of two to four fields are here; Minecraft's StreamCodec also
 * offers map, apply, unit, dispatch and composites of more fields.
 */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    static <B, C, T1, T2> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
            BiFunction<T1, T2, C> constructor) {
        return composite(codec1, getter1, codec2, getter2, codec2, getter2, codec2, getter2,
                (first, second, ignored3, ignored4) -> constructor.apply(first, second), 2);
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
            Function3<T1, T2, T3, C> constructor) {
        return composite(codec1, getter1, codec2, getter2, codec3, getter3, codec3, getter3,
                (first, second, third, ignored4) -> constructor.apply(first, second, third), 3);
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
            Function4<T1, T2, T3, T4, C> constructor) {
        return composite(codec1, getter1, codec2, getter2, codec3, getter3, codec4, getter4, constructor, 4);
    }

    private static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
            StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
            StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
            StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
            Function4<T1, T2, T3, T4, C> constructor, int fields) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                T1 first = codec1.decode(buffer);
                T2 second = codec2.decode(buffer);
                T3 third = fields >= 3 ? codec3.decode(buffer) : null;
                T4 fourth = fields >= 4 ? codec4.decode(buffer) : null;
                return constructor.apply(first, second, third, fourth);
            }

            @Override
            public void encode(B buffer, C value) {
                codec1.encode(buffer, getter1.apply(value));
                codec2.encode(buffer, getter2.apply(value));
                if (fields >= 3) {
                    codec3.encode(buffer, getter3.apply(value));
                }
                if (fields >= 4) {
                    codec4.encode(buffer, getter4.apply(value));
                }
            }
        };
    }

    @FunctionalInterface
    interface Function3<T1, T2, T3, R> {
        R apply(T1 first, T2 second, T3 third);
    }

    @FunctionalInterface
    interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 first, T2 second, T3 third, T4 fourth);
    }
}
