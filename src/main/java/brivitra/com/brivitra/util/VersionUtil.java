package brivitra.com.brivitra.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 *  版本控制类
 *
 */
public class VersionUtil {

    /**
     * True only when the app's flags mark it debuggable. Any exception gives false.
     */
    public static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info= context.getApplicationInfo();
            return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
        } catch (Exception e) {

        }
        return false;
    }

}
