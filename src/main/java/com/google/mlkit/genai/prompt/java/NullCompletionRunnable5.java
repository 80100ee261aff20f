/*
 * Holds one Task and, on run, calls complete(null) on it; run takes no other action.
 */
package com.google.mlkit.genai.prompt.java;

import coroutines.Task;

public final class NullCompletionRunnable5 implements Runnable {
    public final Task target;

    public NullCompletionRunnable5(Task target) {
        this.target = target;
    }

    @Override
    public final void run() {
        this.target.complete(null);
    }
}
