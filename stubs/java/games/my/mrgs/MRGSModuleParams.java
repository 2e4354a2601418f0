// Stand-in for MRGS's module parameters: the base of each module's settings, with its debug flag.
package games.my.mrgs;

public abstract class MRGSModuleParams {
	public boolean debuggable;

	public void setDebuggable(boolean debuggable) {
		this.debuggable = debuggable;
	}
}
