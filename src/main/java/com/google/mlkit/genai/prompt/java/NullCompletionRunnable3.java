package com.google.mlkit.genai.prompt.java;

import F1.T;

public final class NullCompletionRunnable3 implements Runnable {
    public final T target;

    public NullCompletionRunnable3(T target) {
        this.target = target;
    }

    @Override
    public final void run() {
        this.target.a(null);
    }
}
