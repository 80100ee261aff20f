package continuations;

import kotlin.coroutines.Continuation;

/** A continuation: what a suspended coroutine resumes through. */
public interface Resumable extends Continuation<Object> {}
