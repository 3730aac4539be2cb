package com.google.android.gms.tasks;

/** Stand-in for Play services' success listener of a {@link Task}. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
