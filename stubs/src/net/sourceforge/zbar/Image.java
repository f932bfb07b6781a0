// Stand-in for ZBar's net.sourceforge.zbar.Image (native library, not runnable here): a greyscale frame.
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	/** Only the "Y800" format (8-bit luminance, row by row) is read. */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
