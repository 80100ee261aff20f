/* Stand-in: Flutter's BinaryMessenger under the short name the release build gave it. */
package f1;

public class e_2 extends io.flutter.plugin.common.BinaryMessenger {}
