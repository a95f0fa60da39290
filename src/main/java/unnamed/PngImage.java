/*
 * Loads a palette-based PNG from a resource and recolours it by rewriting the RGB entries of its
 * PLTE chunk in place, then turns it into an Image through toImage. The constructor reads the
 * whole file and records where the PLTE chunk starts. Each recolouring method reads the chunk
 * length from there and edits the three-byte entries that follow the chunk's 8-byte header. It
 * then calls updateCrc so that the chunk's CRC-32 matches the new bytes. Edits pile up on the same
 * byte array, so successive calls compound, and toImage decodes whatever the bytes hold at that
 * moment.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngImage {
	public static final int[] presetColors = { 4400409, 9524541, 14596445, 16643782 };
	/**
	 * The whole PNG file, edited in place by the palette methods.
	 */
	private byte[] data;
	/**
	 * Index of the PLTE chunk's 4-byte length field; the 4 type bytes follow it, and the entries
	 * start 8 bytes from here.
	 */
	private int offset;
	/**
	 * CRC-32 lookup table shared by all instances and built on the first updateCrc call.
	 */
	private static int[] crcTable;

	/**
	 * Reads the resource one byte at a time until read returns -1; any exception leaves data null,
	 * and null is returned. The lookup goes through String.class, which is what
	 * resourcePath.getClass() yields.
	 */
	private static byte[] readResource(String resourcePath) {
		byte[] data = null;
		try {
			InputStream resource = resourcePath.getClass().getResourceAsStream(resourcePath);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nextByte = resource.read();
			while (nextByte >= 0) {
				buffer.write(nextByte);
				nextByte = resource.read();
			}
			data = buffer.toByteArray();
		} catch (Exception e) {
		}
		return data;
	}

	public PngImage(String resourcePath, byte type) {
		this.loadResource(resourcePath);
	}

	// Finds the start of the PLTE chunk (its length field)
	private void loadResource(String resourcePath) {
		this.data = readResource(resourcePath);
		// Scans byte by byte until offset+4 through offset+7 spell PLTE, so offset stops on the
		// length field in front of the type.
		while (this.offset < this.data.length
				&& (this.data[this.offset + 4] != 'P' || this.data[this.offset + 5] != 'L' || this.data[this.offset
						+ 6] != 'T' || this.data[this.offset + 7] != 'E')) {
			this.offset++;
		}
	}

	/**
	 * Decodes the current bytes, so palette edits must be made before this call to show in the
	 * image.
	 */
	public final Image toImage() {
		return Image.createImage(this.data, 0, this.data.length);
	}

	/**
	 * Each palette entry whose RGB equals sourceColors[j] is replaced by destinationColors[j];
	 * arrays of different length leave the image unchanged.
	 */
	public final void replaceColors(int[] sourceColors, int[] destinationColors) {
		if (sourceColors.length != destinationColors.length) {
			return;
		}
		int groupStart = this.offset;
		// readInt gives -1 when fewer than four bytes remain, and -1 / 3 is 0, so no entry is
		// touched.
		int paletteLength = readInt(this.data, groupStart);
				int colorCount = paletteLength / 3;
		int base = groupStart + 8;
		for (int p = 0; p < colorCount; p++) {
			int offset = p * 3;
			byte red = this.data[base + offset];
			byte green = this.data[base + 1 + offset];
			byte blue = this.data[base + 2 + offset];
			boolean found = false;
			int j = 0;
			// Colours are compared by their low three bytes, e.g. 0x123456 is red 0x12, green
			// 0x34, blue 0x56; the first match ends the search, so an entry just replaced is not
			// matched again against later source colours.
			do {
				if (red == (byte) (sourceColors[j] >> 16)
						&& green == (byte) (sourceColors[j] >> 8)
						&& blue == (byte) (sourceColors[j])) {
					this.data[base + offset] = (byte) (destinationColors[j] >> 16);
					this.data[base + 1 + offset] = (byte) (destinationColors[j] >> 8);
					this.data[base + 2 + offset] = (byte) (destinationColors[j]);
					found = true;
				}
				j++;
			} while (j < sourceColors.length && !found);
		}
		// The entries changed, so the stored chunk CRC is rewritten to match the edited bytes.
		this.updateCrc(this.data, groupStart);
	}

	// Recomputes the CRC-32 of the chunk starting at group (type and data bytes)
	private void updateCrc(byte[] data, int group) {
		// Index just past the chunk data, where its 4-byte CRC sits: group plus the data length
		// plus 4 length bytes plus 4 type bytes.
		int length = group + readInt(data, group) + 8;

		int accumCrc = -1;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int c = i;
				// Eight shift-and-XOR passes with the reflected polynomial 0xedb88320 give the
				// table entry for byte i, the CRC-32 that PNG uses.
				for (int k = 8; --k >= 0;) {
					if ((c & 1) != 0) {
						c = 0xedb88320 ^ (c >>> 1);
					} else {
						c = c >>> 1;
					}
				}
				crcTable[i] = c;
			}
		}
		// One table lookup per byte, starting from the type bytes, with the register begun at all
		// ones and inverted once all bytes are done.
		for (int n = group + 4; n < length; n++) {
			accumCrc = crcTable[(accumCrc ^ data[n]) & 0xff] ^ (accumCrc >>> 8);
		}

		accumCrc = accumCrc ^ 0xffffffff;

		// The CRC is stored big-endian, and only when all four of its bytes lie inside the array.
		if (length + 4 <= data.length) {
			data[length] = (byte) (accumCrc >>> 24);
			data[length + 1] = (byte) (accumCrc >> 16);
			data[length + 2] = (byte) (accumCrc >> 8);
			data[length + 3] = (byte) accumCrc;
		}
	}

	/**
	 * Big-endian 32-bit read; -1 marks fewer than four bytes left.
	 */
	private static int readInt(byte[] data, int offset) {
		if (data.length - offset < 4) {
			return -1;
		}

		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
				| data[offset + 3] & 0xff;
	}

	/**
	 * Type 1 uses lightness, (max + min) / 2, and type 2 a 30/59/11 weighted sum; e.g. (200, 100,
	 * 50) gives 125 and 124. Any other type leaves gray at 0, so every entry turns black.
	 */
	public final void toGrayscale(int type) {
		int groupStart = this.offset;
		int paletteLength = readInt(this.data, groupStart);
				int gray = 0;
		int colorCount = paletteLength / 3;
		int base = groupStart + 8;
		for (int p = 0; p < colorCount; p++) {
			int offset = p * 3;
			int red = this.data[base + offset] & 0xff;
			int green = this.data[base + 1 + offset] & 0xff;
			int blue = this.data[base + 2 + offset] & 0xff;
			switch (type) {
			case 1:
				gray = (max3(red, green, blue) + min3(red, green, blue)) / 2;
				break;
			case 2:
				gray = ((red * 30) + (green * 59) + (blue * 11)) / 100;
				break;
			}
			this.data[base + offset] = (byte) gray;
			this.data[base + 1 + offset] = (byte) gray;
			this.data[base + 2 + offset] = (byte) gray;
		}
		this.updateCrc(this.data, groupStart);
	}

	private static int max3(int a, int b, int c) {
		int max = a;
		if (max < b) {
			max = b;
		}
		if (max < c) {
			max = c;
		}
		return max;
	}

	private static int min3(int a, int b, int c) {
		int min = a;
		if (min > b) {
			min = b;
		}
		if (min > c) {
			min = c;
		}
		return min;
	}

	/**
	 * Maps each palette entry to a colour along gradient, a list of RGB stops, by its gray level,
	 * found the same way toGrayscale does for the given type. Stops need strictly rising gray
	 * levels, because the code takes the last stop below the level and divides by the gap to the
	 * next stop.
	 */
	public final void applyGradientMap(int type, int[] gradient) {
		int groupStart = this.offset;
		int paletteLength = readInt(this.data, groupStart);
				int level = 0;
		int colorCount = paletteLength / 3;
		int[] r = new int[gradient.length];
		int[] g = new int[gradient.length];
		int[] b = new int[gradient.length];
		int[] gray = new int[gradient.length];
		// Splits each stop into channels and computes its gray level once, before the palette
		// loop.
		for (int i = 0; i < gradient.length; i++) {
			r[i] = (gradient[i] >> 16) & 0xff;
			g[i] = (gradient[i] >> 8) & 0xff;
			b[i] = gradient[i] & 0xff;
			switch (type) {
			case 1:
				gray[i] = (max3(r[i], g[i], b[i]) + min3(r[i], g[i], b[i])) / 2;
				break;
			case 2:
				gray[i] = ((30 * r[i]) + (59 * g[i]) + (11 * b[i])) / 100;
				break;
			}
		}
		int base = groupStart + 8;
		for (int i = 0; i < colorCount; i++) {
			int offset = i * 3;
			int red = this.data[base + offset] & 0xff;
			int green = this.data[base + 1 + offset] & 0xff;
			int blue = this.data[base + 2 + offset] & 0xff;
			switch (type) {
			case 1:
				level = (max3(red, green, blue) + min3(red, green, blue)) / 2;
				break;
			case 2:
				level = ((30 * red) + (59 * green) + (11 * blue)) / 100;
				break;
			}
			// A level below the first stop takes the first stop's colour.
			level = Math.max(level, gray[0]);
			// Last gradient stop whose gray level lies below this entry's level
			int segment = 0;
			for (int j = 0; j < gradient.length; j++) {
				if (level > gray[j]) {
					segment = j;
				}
			}
			// Linear interpolation between stops segment and segment + 1: with stops black (gray
			// 0) and white (gray 255), a level of 100 gives each channel 0 + 255 * 100 / 255 =
			// 100.
			if (segment != gradient.length - 1) {
				this.data[base + offset] = (byte) (r[segment] + ((r[segment + 1] - r[segment]) * (level - gray[segment]) / (gray[segment + 1] - gray[segment])));
				this.data[base + 1 + offset] = (byte) (g[segment] + ((g[segment + 1] - g[segment]) * (level - gray[segment]) / (gray[segment + 1] - gray[segment])));
				this.data[base + 2 + offset] = (byte) (b[segment] + ((b[segment + 1] - b[segment]) * (level - gray[segment]) / (gray[segment + 1] - gray[segment])));
			} else {
				this.data[base + offset] = (byte) r[gradient.length - 1];
				this.data[base + 1 + offset] = (byte) g[gradient.length - 1];
				this.data[base + 2 + offset] = (byte) b[gradient.length - 1];
			}
		}
		this.updateCrc(this.data, groupStart);
	}

	/**
	 * Entries whose RGB matches none of colors are set to black; the match uses the low three
	 * bytes, as in replaceColors.
	 */
	public final void keepColors(int[] colors, int unused) {
		int groupStart = this.offset;
		int paletteLength = readInt(this.data, groupStart);
		int colorCount = paletteLength / 3;
		int base = groupStart + 8;
		for (int i = 0; i < colorCount; i++) {
			boolean found = false;
			int offset = i * 3;
			byte red = this.data[base + offset];
			byte green = this.data[base + 1 + offset];
			byte blue = this.data[base + 2 + offset];
			for (int j = 0; j < colors.length; j++) {
				if (red == (byte) (colors[j] >> 16) && green == (byte) (colors[j] >> 8)
						&& blue == (byte) (colors[j])) {
					found = true;
				}
			}
			if (!found) {
				this.data[base + offset] = 0;
				this.data[base + 1 + offset] = 0;
				this.data[base + 2 + offset] = 0;
			}
		}
		this.updateCrc(this.data, groupStart);
	}

	// Blends every palette entry 191/256 of the way towards a fixed color
	public final void tint(int i, int unused) {
		int groupStart = this.offset;
		int paletteLength = readInt(this.data, groupStart);
		int colorCount = (paletteLength / 3);
		int pos = groupStart + 8;
		for (int p = 0; p < colorCount; p++) {
			int index = p * 3;
			int r = this.data[pos + index] & 0xff;
			int g = this.data[pos + 1 + index] & 0xff;
			int b = this.data[pos + 2 + index] & 0xff;
			// Each channel becomes (c * 191 + offset) >> 8; for red, 0 maps to 51 and 255 to 241,
			// and green and blue use their own offsets.
			this.data[pos + index] = (byte) (((r * 191 + 13056) >> 8));
			this.data[pos + 1 + index] = (byte) (((g * 191 + 12672) >> 8));
			this.data[pos + 2 + index] = (byte) (((b * 191 + 13504) >> 8));
		}
		this.updateCrc(this.data, groupStart);
	}
}
