// Stand-in for MRGS metrics: logs the purchases it is given.
package games.my.mrgs;

import android.util.Log;

public class MRGSMetrics {
	public static void addPurchase(MRGSPurchaseEvent purchase) {
		Log.i("MRGSMetrics", "addPurchase(" + purchase.purchaseData + ")");
	}
}
