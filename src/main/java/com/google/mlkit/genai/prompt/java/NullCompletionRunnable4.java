package com.google.mlkit.genai.prompt.java;

import F1.T;

public final class NullCompletionRunnable4 implements Runnable {
    public final T target;

    public NullCompletionRunnable4(T target) {
        this.target = target;
    }

    @Override
    public final void run() {
        this.target.a(null);
    }
}
