/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task, as the FusedLocationProviderClient
 * stand-in returns it: a task already complete with its result.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
