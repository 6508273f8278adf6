/*
 * Creates one Response-subtype instance up front and lets callers fill it before returning it from
 * build. The instance comes from a supplier. When a Class is given instead, the supplier calls
 * that class's no-argument constructor by reflection.
 */
package com.norberen.service.iprint.management.response.dto;

import java.lang.reflect.Constructor;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;

public class ResponseBuilder<T extends Response> {
    private final T instance;

    public ResponseBuilder(Supplier<T> constructor) {
        instance = constructor.get();
    }

    public static <T extends Response> ResponseBuilder<T> create(Supplier<T> constructor) {
        return new ResponseBuilder<>(constructor);
    }

    public static <T extends Response> ResponseBuilder<T> create(Class<T> clazz) {
        return new ResponseBuilder<>(getConstructor(clazz));
    }

    /**
     * Looks up the constructor once. A class without a no-argument constructor fails here. A
     * constructor that is inaccessible or throws fails only when the supplier runs. Both failures
     * are wrapped in RuntimeException.
     */
    public static <T> Supplier<T> getConstructor(Class<T> clazz) {
        try {
            final Constructor<T> constructor = clazz.getDeclaredConstructor();
            return () -> {
                try {
                    return constructor.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create instance of " + clazz.getName(), e);
                }
            };
        } catch (Exception e) {
            throw new RuntimeException("Failed to get constructor of " + clazz.getName(), e);
        }
    }

    public ResponseBuilder<T> success(String operation) {
        instance.setStatus("success");
        instance.setOperation(operation);
        instance.setHttpStatus(HttpStatus.OK);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Response> T build() {
        // build's own T hides the class's T, so the cast is unchecked. Asking for the wrong
        // subtype throws ClassCastException at the caller. Every call returns the same instance.
        return (T) instance;
    }
}
