/*
 * Checks whether a package with the given name is installed on the device, matching the name
 * without regard to case.
 */
package sk.dordaro.android.eBookReader.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class ApplicationManager {
	public static final String LOGTAG = "eBookReader";

	public static boolean isAppInstalled(Context pContext, String pBase) {
		boolean retVal = false;

		// A null context or a null or empty name returns false without querying the package
		// manager.
		if((pContext != null) && (pBase != null) && (pBase.length() >= 1)) {
			List<PackageInfo> lApps = pContext.getPackageManager().getInstalledPackages(0);

			for(PackageInfo lPackInfo : lApps) {

				if(pBase.equalsIgnoreCase(lPackInfo.packageName)) {
					retVal = true;
					break;
				}

			}

		}
		return retVal;
	}

}
