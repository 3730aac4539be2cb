/** Stand-in for Play services' success listener of a {@link Task}. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
