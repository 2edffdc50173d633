/*
 * Stand-in for Flutter's method call: a method name and the map of its arguments.
 */
package unnamed;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    private final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there are no arguments or none under that key. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
