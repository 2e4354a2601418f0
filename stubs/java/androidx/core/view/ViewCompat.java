// Stand-in for androidx ViewCompat: hands on to the framework View.
package androidx.core.view;

import android.view.View;

public class ViewCompat {
	public static void setTranslationZ(View view, float z) { view.setTranslationZ(z); }
}
