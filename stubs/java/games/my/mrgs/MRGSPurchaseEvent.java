// Stand-in for MRGS's purchase event: a Google Play purchase, kept as its purchase JSON.
package games.my.mrgs;

public class MRGSPurchaseEvent {
	public final String purchaseData;

	private MRGSPurchaseEvent(String purchaseData) {
		this.purchaseData = purchaseData;
	}

	public static MRGSPurchaseEvent google(String skuDetails, String purchaseData, String signature) {
		return new MRGSPurchaseEvent(purchaseData);
	}
}
