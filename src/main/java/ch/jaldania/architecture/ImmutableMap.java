/*
 * Read-only map wrapper: the stored map is unmodifiable, either copied with Map.copyOf or produced
 * by the collector, and lookups return Optional instead of null.
 */
package ch.jaldania.architecture;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class ImmutableMap<K, V> {

    @ActualValueIsImmutable
    private final Map<K, V> wrapped;

    public ImmutableMap(Map<K, V> data) {
        this.wrapped = Map.copyOf(data);
    }

    public ImmutableMap(Map<K, V> data, boolean alreadyImmutable) {
        if (!alreadyImmutable) {
            throw new IllegalStateException("then do not call this method!");
        }
        this.wrapped = data;
    }

    /**
     * Collectors.toUnmodifiableMap throws IllegalStateException on duplicate keys and rejects null
     * keys or values.
     */
    public static <T, K, V> Collector<? super T, ?, ImmutableMap<K, V>> toImmutableMap(Function<? super T, K> keyMapper,
                                                                                       Function<? super T, V> valueMapper) {
        return Collectors.collectingAndThen(Collectors.toUnmodifiableMap(keyMapper, valueMapper), data -> new ImmutableMap<>(data, true));
    }

    /**
     * The stored map never holds null values, so an empty Optional means the key is absent.
     */
    public Optional<V> get(K key) {
        return Optional.ofNullable(wrapped.get(key));
    }

    public int size() {
        return wrapped.size();
    }

    public Set<K> keySet() {
        return Collections.unmodifiableSet(wrapped.keySet());
    }
}
