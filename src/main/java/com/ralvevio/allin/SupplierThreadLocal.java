/*
 * ThreadLocal whose per-thread initial value comes from the given Supplier, called the first time
 * a thread reads it before setting it.
 */
package com.ralvevio.allin;

import java.util.function.Supplier;

public final class SupplierThreadLocal<T> extends ThreadLocal<T> {
    public final Supplier<T> initialValueSupplier;

    public SupplierThreadLocal(Supplier<T> initialValueSupplier) {
        this.initialValueSupplier = initialValueSupplier;
    }

    @Override
    protected T initialValue() {
        return initialValueSupplier.get();
    }
}
