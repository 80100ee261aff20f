package F1;

/** LaunchScope under the short name the release build gave it. */
public class u_2 extends coroutines.LaunchScope {}
