package unnamed;

import java.io.Closeable;
import java.io.IOException;

/** Closing a resource once its use has ended, well or with a failure. */
public final class Closeables {
    private Closeables() {}

    /**
     * Closes the resource. With a cause, the use has already failed: a failure to close is added to
     * that cause as suppressed, so the cause is the one that reaches the caller.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
