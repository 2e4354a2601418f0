// Stand-in for MRGS's purchase event: a Google Play purchase (product JSON, purchase JSON, signature).
package games.my.mrgs;

public class MRGSPurchaseEvent {
	public final String skuDetails;
	public final String purchaseData;
	public final String signature;

	private MRGSPurchaseEvent(String skuDetails, String purchaseData, String signature) {
		this.skuDetails = skuDetails;
		this.purchaseData = purchaseData;
		this.signature = signature;
	}

	public static MRGSPurchaseEvent google(String skuDetails, String purchaseData, String signature) {
		return new MRGSPurchaseEvent(skuDetails, purchaseData, signature);
	}
}
