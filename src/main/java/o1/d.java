package o1;

/** Resumable under the short name the release build gave it. */
public interface d extends continuations.Resumable {}
