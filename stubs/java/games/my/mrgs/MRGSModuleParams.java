// Stand-in for MRGS's module parameters: the base of each module's settings.
package games.my.mrgs;

public abstract class MRGSModuleParams {
	public void setDebuggable(boolean debuggable) {
	}
}
