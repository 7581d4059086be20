/*
 * Wraps a list in a read-only container: the stored list is always unmodifiable, either copied by
 * the public constructor or built as unmodifiable by the factory method and collector, and every
 * read method delegates to it.
 */
package ch.jaldania.architecture;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ImmutableList<T> implements Iterable<T> {

    @ActualValueIsImmutable
    private final List<T> wrapped;

    /**
     * Copies the input, so later changes to the caller's list do not show through; List.copyOf
     * throws NullPointerException on null elements.
     */
    public ImmutableList(List<T> data) {
        this.wrapped = List.copyOf(data);
    }

    /**
     * Skips the copy, so only callers passing an already unmodifiable list may use it; passing
     * false is rejected outright.
     */
    private ImmutableList(List<T> data, boolean alreadyImmutable) {
        if (!alreadyImmutable) {
            throw new IllegalStateException("then do not call this method!");
        }
        this.wrapped = data;
    }

    @SafeVarargs
    public static <T> ImmutableList<T> of(T... elements) {
        return new ImmutableList<>(List.of(elements), true);
    }

    public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
        return Collectors.collectingAndThen(Collectors.toUnmodifiableList(), data -> new ImmutableList<>(data, true));
    }

    /**
     * Returns the stored unmodifiable list itself, without copying.
     */
    public List<T> getView() {
        return wrapped;
    }

    @Override
    public Iterator<T> iterator() {
        return wrapped.iterator();
    }

    public T get(int index) {
        return wrapped.get(index);
    }

    public boolean contains(T element) {
        return wrapped.contains(element);
    }

    public int size() {
        return wrapped.size();
    }

    public Stream<T> stream() {
        return wrapped.stream();
    }

    @Override
    public String toString() {
        return "ImmutableList{" + stream().map(Object::toString).collect(Collectors.joining(", ")) + "}";
    }
}
