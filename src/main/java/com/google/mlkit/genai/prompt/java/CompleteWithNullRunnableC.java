/*
 * A Runnable wrapping one Task; running it calls complete with null on that task.
 */
package com.google.mlkit.genai.prompt.java;

import coroutines.Task;

public final class CompleteWithNullRunnableC implements Runnable {
    public final Task task;

    public CompleteWithNullRunnableC(Task task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.complete(null);
    }
}
