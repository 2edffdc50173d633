/*
 * Stand-in for Flutter's loader: a Flutter asset lies in the app's assets under flutter_assets/.
 */
package unnamed;

public final class AssetLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
