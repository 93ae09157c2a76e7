/*
 * Keeps the application context, which DbHelper opens its databases with, and sets
 * AppPaths.basePath; init must run before DbHelper is built.
 */
package shared.core.app.helper;

import android.content.Context;

import com.seltavik.cg.denverco.R;

import java.io.File;

public class AppUtils {

    static Context context;

    public static void init(Context context) {
        AppUtils.context = context.getApplicationContext();
        AppPaths.basePath = context.getExternalFilesDir(null) + File.separator;
    }

    public static int getNotificationIcon() {
        return R.drawable.notification_icon;
    }
}
