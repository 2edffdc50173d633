/*
 * Stand-in for the Flutter activity of the embedding, which no registry here serves. Once created,
 * it lets the app register a method-channel handler by channel name, and invokeMethod hands a call
 * sent on that name to its handler, as the Dart side's invokeMethod does. No engine runs behind it.
 */
package unnamed;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {

    /** Receives the calls of one channel, as Flutter's MethodCallHandler. */
    public interface MethodCallHandler {
        void onMethodCall(ChannelCall call, ChannelResult result);
    }

    private final Map<String, MethodCallHandler> handlers = new HashMap<>();

    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call on a channel with no handler is answered notImplemented, as Flutter does. */
    public final void invokeMethod(String channel, String method, Map<String, Object> arguments, ChannelResult result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new ChannelCall(method, arguments), result);
        }
    }
}
