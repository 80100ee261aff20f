package x1;

/** BinaryFunction under the short name the release build gave it. */
public interface p_2 extends functions.BinaryFunction {}
