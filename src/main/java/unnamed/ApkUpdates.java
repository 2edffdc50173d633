package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** The app's self-update: installing a downloaded APK, and opening the app again once updated. */
public final class ApkUpdates {
    private ApkUpdates() {}

    /** Opens the system installer on the APK at path, served to it by ApkProvider. */
    public static void installApk(Activity activity, String path) {
        Uri uri = new Uri.Builder().scheme("content").authority(ApkProvider.authority(activity)).path(path).build();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, ApkProvider.APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /** Opens the app's launch activity in a new task. */
    public static void onPackageReplaced(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
