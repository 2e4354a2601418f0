// Stand-in for the MRGS Didomi wrapper's listener: told when the user's consent status is known.
package games.my.mrgs.didomi;

public interface MRGSDidomiListener {
	void onReceiveConsentStatus();
}
