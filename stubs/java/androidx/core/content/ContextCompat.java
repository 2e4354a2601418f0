// Stand-in for androidx ContextCompat: asks the framework whether this app holds a permission.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) { return context.checkSelfPermission(permission); }
}
