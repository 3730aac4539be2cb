/** Stand-in for Play services' failure listener of a {@link Task}. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
