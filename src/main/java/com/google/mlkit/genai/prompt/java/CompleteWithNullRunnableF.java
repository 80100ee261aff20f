/*
 * Holds one Task, and run completes that Task with a null value.
 */
package com.google.mlkit.genai.prompt.java;

import coroutines.Task;

public final class CompleteWithNullRunnableF implements Runnable {
    public final Task task;

    public CompleteWithNullRunnableF(Task task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.complete(null);
    }
}
