// Stand-in for MRGS metrics: records the purchases it is given.
package games.my.mrgs;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MRGSMetrics {
	public static final List<MRGSPurchaseEvent> purchases = new ArrayList<>();

	public static void addPurchase(MRGSPurchaseEvent purchase) {
		purchases.add(purchase);
		Log.i("MRGSMetrics", "addPurchase(" + purchase.purchaseData + ")");
	}
}
