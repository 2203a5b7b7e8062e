/*
 * Fluent builder: of creates one instance from the supplier, each with call applies a setter to it
 * at once, and build returns that same instance.
 */
package kd.bos.permission.model.perm;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * 请求对象的链式构建器：of(构造).with(setter, 值)...build()
 */
public class PermBuilder<T> {

    private final T instance;

    private PermBuilder(T instance) {
        this.instance = instance;
    }

    public static <T> PermBuilder<T> of(Supplier<T> constructor) {
        return new PermBuilder<>(constructor.get());
    }

    /**
     * Setters run in call order, so a repeated setter overwrites the earlier value.
     */
    public <V> PermBuilder<T> with(BiConsumer<T, V> setter, V value) {
        setter.accept(instance, value);
        return this;
    }

    public T build() {
        return instance;
    }
}
