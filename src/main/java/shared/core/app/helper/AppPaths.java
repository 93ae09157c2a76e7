package shared.core.app.helper;

/**
 * basePath stays empty until AppUtils.init runs, so paths built before it are relative.
 */
public class AppPaths {

    /** The app's SD card storage folder, ending with a separator; set by AppUtils.init. */
    public static String basePath = "";
}
