package com.zentaro.common.model;

import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Either a value or an error: onSuccess runs on the value, and the OtherwiseResult it returns runs
 * otherwise on the error.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Result<T, E> {
    private final boolean success;
    private final T value;
    private final E error;

    public static <T, E> Result<T, E> of(T value) {
        // Success is carried by the flag, not by a non-null value, so of(null) is still a success.
        return new Result<>(true, value, null);
    }

    public static <T, E> Result<T, E> error(E error) {
        return new Result<>(false, null, error);
    }

    public OtherwiseResult<E> onSuccess(Consumer<T> consumer) {
        if (success) {
            consumer.accept(value);
        }
        // Returned in both cases so that otherwise can always be chained; its consumer runs only
        // when the result is an error.
        return new OtherwiseResult<>(this);
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class OtherwiseResult<E> {
        private final Result<?, E> result;

        public void otherwise(Consumer<E> consumer) {
            if (!result.success) {
                consumer.accept(result.error);
            }
        }
    }
}
