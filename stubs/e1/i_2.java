/* Stand-in: the MethodChannel.Result that a handler is given, under its release-build name. */
package e1;

public interface i_2 extends f1.o_2 {}
