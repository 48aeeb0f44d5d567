package com.quariren.lib;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class Exif {

	/**
	 * Maps EXIF orientation 3, 6 and 8 to degrees; any other value or a read failure yields 0.
	 */
	public static int getOrientation(String path) {
		int orientation = 0;
		try {
			int exifOrientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return orientation;
	}

	public static int getOrientation(ExifInterface ei) {
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * Scans the raw JPEG bytes for the orientation tag without touching the file system; any
	 * malformed length or offset returns 0.
	 */
	public static int getOrientation(byte[] jpeg) {
		if (jpeg == null) {
			return 0;
		}

		int offset = 0;
		int length = 0;

		// Walk the JPEG markers.
		while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
			int marker = jpeg[offset] & 0xFF;

			// Check if the marker is a padding.
			if (marker == 0xFF) {
				// Repeated 0xFF bytes are fill; offset is left on the next byte so it is read as
				// the marker again.
				continue;
			}
			offset++;

			// Check if the marker is SOI or TEM.
			if (marker == 0xD8 || marker == 0x01) {
				continue;
			}
			// Check if the marker is EOI or SOS.
			if (marker == 0xD9 || marker == 0xDA) {
				break;
			}

			// Get the length and check if it is reasonable.
			length = pack(jpeg, offset, 2, false);
			if (length < 2 || offset + length > jpeg.length) {
				Log.e(Constant.TAG, "Exif, Invalid length");
				return 0;
			}

			// Break if the marker is EXIF in APP1.
			if (marker == 0xE1 && length >= 8
					&& pack(jpeg, offset + 2, 4, false) == 0x45786966
					&& pack(jpeg, offset + 6, 2, false) == 0) {
				offset += 8;
				length -= 8;
				break;
			}

			// Skip other markers.
			offset += length;
			length = 0;
		}

		// Parse the Exif block.
		if (length > 8) {
			// Identify the byte order.
			int tag = pack(jpeg, offset, 4, false);
			if (tag != 0x49492A00 && tag != 0x4D4D002A) {
				Log.e(Constant.TAG, "Exif, Invalid byte order");
				return 0;
			}
			boolean littleEndian = (tag == 0x49492A00);

			// Get the offset and check if it is reasonable.
			int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
			if (count < 10 || count > length) {
				Log.e(Constant.TAG, "Exif, Invalid offset");
				return 0;
			}
			offset += count;
			length -= count;

			// Get the count and go through all the elements.
			count = pack(jpeg, offset - 2, 2, littleEndian);
			// Each IFD entry is 12 bytes; the orientation value sits at byte 8 of the entry.
			while (count-- > 0 && length >= 12) {
				// Get the tag and check if it is orientation.
				tag = pack(jpeg, offset, 2, littleEndian);
				if (tag == 0x0112) {
					int orientation = pack(jpeg, offset + 8, 2, littleEndian);
					switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						return 0;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
					}
					Log.i(Constant.TAG, "Exif, Unsupported orientation");
					return 0;
				}
				offset += 12;
				length -= 12;
			}
			Log.i(Constant.TAG, "Exif, Orientation not found");
		} else {
			Log.i(Constant.TAG, "Exif, Orientation not found");
		}
		return 0;
	}

	/**
	 * Reads length bytes as an unsigned number; for little-endian it starts at the last byte and
	 * walks back.
	 */
	private static int pack(byte[] bytes, int offset, int length,
			boolean littleEndian) {
		int step = 1;
		if (littleEndian) {
			offset += length - 1;
			step = -1;
		}

		int value = 0;
		while (length-- > 0) {
			value = (value << 8) | (bytes[offset] & 0xFF);
			offset += step;
		}
		return value;
	}
}
