// Stand-in for MRGS's AppsFlyer module parameters: the dev key.
package games.my.mrgs.analytics;

import games.my.mrgs.MRGSModuleParams;

public class MRGSAppsFlyerParams extends MRGSModuleParams {
	public final String devKey;

	private MRGSAppsFlyerParams(String devKey) {
		this.devKey = devKey;
	}

	public static MRGSAppsFlyerParams init(String devKey) {
		return new MRGSAppsFlyerParams(devKey);
	}

	public void setAppInviteOneLink(String oneLink) {
	}
}
