/*
 * Stand-in for Play services' Task (Google's repository is not reachable here): the work runs
 * when the task is made, and each listener is posted to the main looper with its result or error.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public final class Task<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final T result;
    private final Exception error;

    private Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    /** Runs the work now; its return value or thrown exception settles the task. */
    public static <T> Task<T> call(Callable<T> work) {
        try {
            return new Task<>(work.call(), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (error == null) MAIN.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) MAIN.post(() -> listener.onFailure(error));
        return this;
    }
}
