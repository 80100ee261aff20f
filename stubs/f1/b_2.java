/* Stand-in: Flutter's BinaryMessenger.BinaryReply under the short name the release build gave it. */
package f1;

public interface b_2 {
    void c(Object reply);
}
