// Stand-in for MRGS analytics: holds the AppsFlyer module.
package games.my.mrgs.analytics;

public class MRGSAnalytics {
	private static final MRGSAnalytics INSTANCE = new MRGSAnalytics();

	private final MRGSAppsFlyer appsFlyer = new MRGSAppsFlyer();

	public static MRGSAnalytics getInstance() {
		return INSTANCE;
	}

	public MRGSAppsFlyer getAppsFlyer() {
		return appsFlyer;
	}
}
