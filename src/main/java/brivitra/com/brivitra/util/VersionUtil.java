/*
 * Static helpers: one tells whether the installed app was built debuggable, the other orders two
 * dotted version strings.
 */
package brivitra.com.brivitra.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 *  版本控制类
 *
 */
public class VersionUtil {

    public static boolean isApkDebugable(Context context) {
        try {
            // Any exception, such as one from a null context, ends in false.
            ApplicationInfo info= context.getApplicationInfo();
            return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 按数字逐段比较版本号，如1.10大于1.9；缺的段当0。段不是数字时抛出NumberFormatException
     */
    public static int compareVersion(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            // Returns at the first differing segment: 1.10 against 1.9 gives 10 - 9 = 1; 1.2
            // against 1.2.0 pads the missing segment with 0 and returns 0. Only the sign matters.
            if (part1 != part2) {
                return part1 - part2;
            }
        }
        return 0;
    }

}
