// Stand-in for MRGS's error: a code and a message.
package games.my.mrgs;

public class MRGSError {
	public final int code;
	public final String message;

	public MRGSError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
