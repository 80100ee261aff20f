/* Stand-in for Flutter's PlatformChannel: its method channel, as SystemUiTask reads it. */
package E;

public class s_2 {
    public Object d_2;
}
