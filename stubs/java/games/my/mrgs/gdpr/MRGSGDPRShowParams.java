// Stand-in for MRGS GDPR's show parameters: the agreement page (asset path) to show.
package games.my.mrgs.gdpr;

public class MRGSGDPRShowParams {
	String initialAgreementFile;

	public void setBackgroundColor(float r, float g, float b, float a) {
	}

	public void setInitialAgreementFile(String path) {
		initialAgreementFile = path;
	}

	public void setUpdateAgreementFile(String path) {
	}

	public void setPublisherUpdateFile(String path) {
	}
}
