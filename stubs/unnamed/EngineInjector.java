/*
 * Stand-in for Flutter's injector: the one place the app finds the engine's asset loader.
 */
package unnamed;

public final class EngineInjector {
    private static final EngineInjector INSTANCE = new EngineInjector();

    public final AssetLoader flutterLoader = new AssetLoader();

    public static EngineInjector instance() {
        return INSTANCE;
    }
}
