// Stand-in for the maker's SDK debug switch, which no registry serves: it keeps the flag.
package base.core.utils;

public class DebugConfig {
    public static boolean debug;

    public static class Builder {
        public void apply(boolean debug) {
            DebugConfig.debug = debug;
        }
    }
}
