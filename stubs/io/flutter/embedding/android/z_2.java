/* Stand-in: Flutter's key event response callback under the short name the release build gave it. */
package io.flutter.embedding.android;

public interface z_2 {
    void a(boolean handled);
}
