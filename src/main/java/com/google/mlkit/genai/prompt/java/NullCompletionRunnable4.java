/*
 * A Runnable whose run calls complete on the given Task, passing null as the value.
 */
package com.google.mlkit.genai.prompt.java;

import coroutines.Task;

public final class NullCompletionRunnable4 implements Runnable {
    public final Task target;

    public NullCompletionRunnable4(Task target) {
        this.target = target;
    }

    @Override
    public final void run() {
        this.target.complete(null);
    }
}
