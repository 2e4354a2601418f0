// Stand-in for MRGS's service parameters: app id, secret, platform and debug flag.
package games.my.mrgs;

public class MRGServiceParams {
	public final String appId;
	public final String secret;
	public final MRGSPlatform platform;
	public boolean debuggable;

	private MRGServiceParams(String appId, String secret, MRGSPlatform platform) {
		this.appId = appId;
		this.secret = secret;
		this.platform = platform;
	}

	public static MRGServiceParams init(String appId, String secret, MRGSPlatform platform) {
		return new MRGServiceParams(appId, secret, platform);
	}

	public void setDebuggable(boolean debuggable) {
		this.debuggable = debuggable;
	}
}
