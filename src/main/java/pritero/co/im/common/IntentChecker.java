/*
 * Reports whether an intent can actually be launched here. At least one activity must resolve it,
 * and the device must have every listed system feature.
 */
package pritero.co.im.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentChecker {
    /**
     * Check if there is any application that can handle the intent.
     * It also checks that the device have the required features
     */
    public static boolean isAvailable(Context context, Intent i,
                                      String[] features) {
        boolean b = true;
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(i,
                PackageManager.MATCH_DEFAULT_ONLY);
        b = b && list.size() > 0;
        // A null or empty features array skips the feature check, leaving the resolve result
        // alone.
        if (features != null) {
            for (String feature : features) {
                b = b && packageManager.hasSystemFeature(feature);
            }
        }
        return b;
    }
}
