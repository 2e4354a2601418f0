// Stand-in for MRGS's AppsFlyer module parameters: dev key and app invite OneLink.
package games.my.mrgs.analytics;

import games.my.mrgs.MRGSModuleParams;

public class MRGSAppsFlyerParams extends MRGSModuleParams {
	public final String devKey;
	public String appInviteOneLink;

	private MRGSAppsFlyerParams(String devKey) {
		this.devKey = devKey;
	}

	public static MRGSAppsFlyerParams init(String devKey) {
		return new MRGSAppsFlyerParams(devKey);
	}

	public void setAppInviteOneLink(String oneLink) {
		appInviteOneLink = oneLink;
	}
}
