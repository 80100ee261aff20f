/*
 * Wraps a Task so that running it completes the task with null.
 */
package com.google.mlkit.genai.prompt.java;

import coroutines.Task;

public final class CompleteWithNullRunnableH implements Runnable {
    public final Task task;

    public CompleteWithNullRunnableH(Task task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.complete(null);
    }
}
