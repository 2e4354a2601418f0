// Stand-in for MRGS's integration check result: a status and the check's report text.
package games.my.mrgs;

public class MRGSIntegrationCheckResult {
	public enum Status { DISABLED, PASSED, FAILED }

	private final Status status;
	private final String checkResult;

	public MRGSIntegrationCheckResult(Status status, String checkResult) {
		this.status = status;
		this.checkResult = checkResult;
	}

	public Status getStatus() {
		return status;
	}

	public String getCheckResult() {
		return checkResult;
	}
}
