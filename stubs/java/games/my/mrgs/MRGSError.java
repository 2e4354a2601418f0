// Stand-in for MRGS's error: a failed or declined agreement.
package games.my.mrgs;

public class MRGSError {
}
