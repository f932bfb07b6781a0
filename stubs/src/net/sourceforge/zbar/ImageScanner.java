// Stand-in for ZBar's net.sourceforge.zbar.ImageScanner (native library, not runnable here):
// decodes the luminance plane with ZXing core instead.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet();

	public ImageScanner() {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
	}

	/** ZXing reads every row and column, so the scan densities are accepted and not needed. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of codes found (0 or 1); they are then in getResults(). */
	public int scanImage(Image image) {
		results = new SymbolSet();
		// like ZBar, codes are read across and down the frame: the second try turns it by 90 degrees
		String text = decode(image.data, image.width, image.height);
		if (text == null) {
			byte[] turned = new byte[image.width * image.height];
			for (int y = 0; y < image.height; y++)
				for (int x = 0; x < image.width; x++)
					turned[x * image.height + (image.height - 1 - y)] = image.data[y * image.width + x];
			text = decode(turned, image.height, image.width);
		}
		if (text != null)
			results.symbols.add(new Symbol(text));
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}

	private String decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (Exception e) {
			return null;
		} finally {
			reader.reset();
		}
	}
}
