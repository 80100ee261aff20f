/* Stand-in for Flutter's FlutterEngine: only its Dart executor. */
package Y0;

public class c_2 {
    public final Z0.b_2 c = new Z0.b_2();
}
