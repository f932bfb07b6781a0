// Stand-in for ZBar's net.sourceforge.zbar.Config (native library, not runnable here): the config keys used.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
