/*
 * Stand-in for the store client API, which no registry here serves: the store's own collectors.
 * Filtering and partitioning hand on to java.util.stream.Collectors.
 */
package com.terracottatech.store.function;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.Collector;
import java.util.stream.IntStream;

public final class Collectors {

    /** Whether a variance divides by n - 1 (a sample) or by n (a whole population). */
    public enum VarianceType { SAMPLE, POPULATION }

    private Collectors() {
    }

    public static <T, A, R> Collector<T, ?, R> filtering(Predicate<? super T> predicate, Collector<? super T, A, R> downstream) {
        return java.util.stream.Collectors.filtering(predicate, downstream);
    }

    /** Both keys, true and false, are always present in the result. */
    public static <T, D, A> Collector<T, ?, Map<Boolean, D>> partitioningBy(Predicate<? super T> predicate, Collector<? super T, A, D> downstream) {
        return java.util.stream.Collectors.partitioningBy(predicate, downstream);
    }

    /** Runs all collectors in one pass; the result holds their results in the same order. */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> Collector<T, ?, List<Object>> composite(Collector<T, ?, ?>... collectors) {
        Collector<T, Object, Object>[] cs = (Collector<T, Object, Object>[]) collectors;
        return Collector.<T, Object[], List<Object>>of(
                () -> Arrays.stream(cs).map(c -> c.supplier().get()).toArray(),
                (containers, t) -> IntStream.range(0, cs.length).forEach(i -> cs[i].accumulator().accept(containers[i], t)),
                (a, b) -> IntStream.range(0, cs.length).mapToObj(i -> cs[i].combiner().apply(a[i], b[i])).toArray(),
                containers -> Arrays.asList(IntStream.range(0, cs.length).mapToObj(i -> cs[i].finisher().apply(containers[i])).toArray()));
    }

    public static <T> Collector<T, ?, Optional<Double>> varianceOfInt(ToIntFunction<? super T> mapper, VarianceType type) {
        return varianceOfDouble(mapper::applyAsInt, type);
    }

    public static <T> Collector<T, ?, Optional<Double>> varianceOfLong(ToLongFunction<? super T> mapper, VarianceType type) {
        return varianceOfDouble(mapper::applyAsLong, type);
    }

    /**
     * The variance of the mapped values; empty without values, and for a sample of one. Accumulates count, mean and
     * the sum of squared deviations from the mean.
     */
    public static <T> Collector<T, ?, Optional<Double>> varianceOfDouble(ToDoubleFunction<? super T> mapper, VarianceType type) {
        return Collector.<T, double[], Optional<Double>>of(
                () -> new double[3],
                (s, t) -> {
                    double x = mapper.applyAsDouble(t);
                    double delta = x - s[1];
                    s[0]++;
                    s[1] += delta / s[0];
                    s[2] += delta * (x - s[1]);
                },
                (a, b) -> {
                    double n = a[0] + b[0];
                    double delta = b[1] - a[1];
                    return n == 0 ? a : new double[] {n, a[1] + delta * b[0] / n, a[2] + b[2] + delta * delta * a[0] * b[0] / n};
                },
                s -> {
                    double divisor = type == VarianceType.SAMPLE ? s[0] - 1 : s[0];
                    return divisor > 0 ? Optional.of(s[2] / divisor) : Optional.empty();
                });
    }
}
