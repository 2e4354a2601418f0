// Stand-in for MRGS's service parameters: keeps the app id.
package games.my.mrgs;

public class MRGServiceParams {
	public final String appId;

	private MRGServiceParams(String appId) {
		this.appId = appId;
	}

	public static MRGServiceParams init(String appId, String secret, MRGSPlatform platform) {
		return new MRGServiceParams(appId);
	}

	public void setDebuggable(boolean debuggable) {
	}
}
