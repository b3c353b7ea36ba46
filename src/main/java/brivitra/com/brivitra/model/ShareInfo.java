/*
 * Holds shared settings: the site and version-check addresses, the download directory on external
 * storage, and a browser user-agent string.
 */
package brivitra.com.brivitra.model;

import android.os.Environment;

public class ShareInfo  {
        public static String homeUrl = "http://data.stats.gov.cn/";

    /**
     * An instance method, yet it replaces the static homeUrl that every user of this class reads.
     */
    public void setHomeUrl(String url) {
        homeUrl = url;

    }

    public static String CheckUpdateUrl = "https://img.shop.example/version.json";
    public static final String testCheckUpdateUrl = "http://203.0.113.18/version.json";

    public static final String APP_DOWNLOAD_Path = Environment
            .getExternalStorageDirectory().getPath() + "/download/";

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 6.0.1; MI NOTE LTE Build/MMB29M; wv) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/46.0.2490.76 XcloudApp/1.0.0 Mobile Safari/537.36";
}
