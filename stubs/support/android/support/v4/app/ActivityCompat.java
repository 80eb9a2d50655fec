// Stand-in for the support library's ActivityCompat (not served by the registries here):
// only the member the app calls, handing on to the framework's own permission request.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// No API-level check here, unlike the library's.
		activity.requestPermissions(permissions, requestCode);
	}
}
