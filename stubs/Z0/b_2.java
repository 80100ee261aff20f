/* Stand-in for Flutter's DartExecutor: only its messenger. */
package Z0;

public class b_2 {
    public final f1.e_2 g = new f1.e_2();
}
