package cmri.innovation.ewalklib.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Version {
	/** the app's versionName, or null when it cannot be read */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
