package so1.sp.smartportal13;

import android.net.Uri;
import android.text.TextUtils;

/**
 * @brief 포털 서버와 회원 사이트의 URL
 *
 * The server's root and the pattern of a member's site are settings, read from the system
 * properties portal.root and portal.site, so that a run or a test can point the app at another
 * server.
 */
public class Link {

	/** Root of the portal server, with no trailing "/". */
	public static String root = System.getProperty("portal.root", "http://portal-service.example");

	/** A member's site; %s stands for the member key, a phone number or a user id. */
	public static String site = System.getProperty("portal.site", "http://%s.portal-service.example");

	/** Image upload script on the member's site. */
	public static final String fileUpload = "/upload/image_upload.php";

	/** Business page on the member's site. */
	public static final String business_url = "/page/business.php";

	public static String SOVC_AD_URL;

	/**
	 * The site root of a member key, or the server's root when there is no key (null, or empty as
	 * before a number is stored).
	 */
	public static String getURL(String key) {
		return TextUtils.isEmpty(key) ? root : String.format(site, key);
	}

	/** {@link #getURL(String)} joined with a path that may or may not start with "/". */
	public static String getURL(String key, String path) {
		String url = getURL(key);
		if (path == null || path.isEmpty())
			return url;
		return path.startsWith("/") ? url + path : url + "/" + path;
	}

	/** The URL of a talk attachment. */
	public static String getNonTextURL(long threadId, String fileName) {
		return root + "/talk/data/" + threadId + "/" + Uri.encode(fileName);
	}
}
