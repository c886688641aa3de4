/*
 * Static helpers with no shared state: quiet closing, file deletion and renaming, size formatting,
 * device, package and network queries, tolerant number parsing, SHA-1 hex digests, and reading a
 * stream into bytes. Many of them absorb failures and return a fallback, such as an empty string,
 * a default, false or null, instead of throwing. readBytes reuses closeQuietly for its buffer.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AppUtils {

	public static void closeQuietly(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception ex) {
			// Do nothing.
		}
	}

	// Returns true when the file did not exist, so false means only a failed delete.
	public static boolean deleteIfExists(File file) {
		if (file.exists()) {
			return file.delete();
		}
		return true;
	}

	// Works depth first, deleting children before f. The result covers only f: a child left behind
	// keeps a directory non-empty, and its delete then returns false.
	public static boolean deleteRecursively(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return f.delete();
	}

	// Picks the largest unit reached, dividing by 1024 per step: 1536 gives "1.50 KB" and 500
	// gives "500 B". The decimal separator follows the default locale.
	public static String formatFileSize(long fileSize) {
		String r = "";
		float size = fileSize;
		if (size >= 1024 * 1024 * 1024) {
			r = String.format("%.2f ", size / (1024 * 1024 * 1024));
			r = r + "GB";
		} else if (size >= 1024 * 1024) {
			r = String.format("%.2f ", size / (1024 * 1024));
			r = r + "MB";
		} else if (size >= 1024) {
			r = String.format("%.2f ", size / (1024));
			r = r + "KB";
		} else {
			r = String.format("%d ", fileSize);
			r = r + "B";
		}
		return r;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppVersionName(Context context) {
		String r = "";
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			r = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return r;
	}

	// Lowercases the name and URL-encodes it so characters such as spaces don't stop MimeTypeMap
	// from finding the extension. For example, "/sdcard/My File.MP4" becomes "my%20file.mp4" and
	// yields "mp4". The result is an empty string when no extension is found or anything throws.
	public static String getFileExtension(String path) {
		String r = "";
		File file = new File(path);
		String n = file.getName();
		String encoded = n.toLowerCase(Locale.getDefault());
		try {
			encoded = Uri.encode(encoded);
			r = MimeTypeMap.getFileExtensionFromUrl(encoded);
		} catch (Exception e) {}
		return r;
	}

	// A missing telephony service or any other failure gives an empty string.
	public static String getNetworkCountry(Context context) {
		try {
			TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
			return telephonyManager.getNetworkCountryIso();
		} catch (Exception ex) {
			return "";
		}
	}

	public static String getNetworkOperatorName(Context context) {
		try {
			TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
			return telephonyManager.getNetworkOperatorName();
		} catch (Exception ex) {
			return "";
		}
	}

	// Null, non-numeric or out-of-range text all return def: "42" gives 42, while "3000000000"
	// gives def.
	public static int parseIntOrDefault(String value, int def) {
		int r = def;
		try {
			r = Integer.parseInt(value);
		} catch (Exception ex) {}
		return r;
	}

	public static long parseLongOrDefault(String value, long def) {
		long r = def;
		try {
			r = Long.parseLong(value);
		} catch (Exception ex) {}
		return r;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		}
		return false;
	}

	// Any existing target is deleted first; whether that delete worked is not checked, so the
	// result comes from renameTo alone.
	public static boolean renameFile(File orgFile, File newFile) {
		if (newFile.exists()) {
			newFile.delete();
		}
		return orgFile.renameTo(newFile);
	}

	// Each digest byte becomes two lowercase hex digits, zero padded, so the 20-byte digest yields
	// 40 characters. The input is encoded with the platform default charset, and null is returned
	// only when SHA1 is unavailable.
	public static String sha1(String s) {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA1");
			crypt.update(s.getBytes());
			byte[] bytes = crypt.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				String hex = Integer.toHexString(0xFF & bytes[i]);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			sha1 = hexString.toString();
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		return sha1;
	}

	// Reads in 16 KB chunks until the end of the stream and returns null on any read failure. bis
	// itself is not closed here, so the caller keeps ownership of it.
	public static byte[] readBytes(InputStream bis) {
		ByteArrayOutputStream buffer = null;
		try {
			buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[16384];
			while ((nRead = bis.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			return buffer.toByteArray();
		} catch (Exception ex) {
		} finally {
			closeQuietly(buffer);
		}
		return null;
	}
}
