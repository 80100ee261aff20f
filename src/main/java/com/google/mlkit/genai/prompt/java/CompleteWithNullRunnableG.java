/*
 * A Runnable whose run passes null to complete on the Task given at construction.
 */
package com.google.mlkit.genai.prompt.java;

import coroutines.Task;

public final class CompleteWithNullRunnableG implements Runnable {
    public final Task task;

    public CompleteWithNullRunnableG(Task task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.complete(null);
    }
}
