// Stand-in for MRGS GDPR's show parameters: background colour and the agreement pages (asset paths) to show.
package games.my.mrgs.gdpr;

public class MRGSGDPRShowParams {
	float[] backgroundColor;
	String initialAgreementFile;
	String updateAgreementFile;
	String publisherUpdateFile;

	public void setBackgroundColor(float r, float g, float b, float a) {
		backgroundColor = new float[] {r, g, b, a};
	}

	public void setInitialAgreementFile(String path) {
		initialAgreementFile = path;
	}

	public void setUpdateAgreementFile(String path) {
		updateAgreementFile = path;
	}

	public void setPublisherUpdateFile(String path) {
		publisherUpdateFile = path;
	}
}
