package intrinsics;

/** Marks the constructors that Kotlin's generated code calls; never instantiated. */
public final class ConstructorMarker {
    private ConstructorMarker() {}
}
