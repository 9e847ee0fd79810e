/* Stand-in for the host's firmware version helper: "a.b.c.d" <-> int, one byte a part. */
package net.embr.fw.application;

public class VersionHelper {

	/** -1 when version is not four numbers 0..255 separated by dots. */
	public static int parseVersion(String version) {
		String[] parts = version == null ? new String[0] : version.trim().split("\\.", -1);
		if (parts.length != 4) {
			return -1;
		}
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int part;
			try {
				part = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				return -1;
			}
			if (part < 0 || part > 255) {
				return -1;
			}
			v = (v << 8) | part;
		}
		return v;
	}

	public static String formatVersion(int version) {
		return ((version >>> 24) & 255) + "." + ((version >>> 16) & 255) + "."
				+ ((version >>> 8) & 255) + "." + (version & 255);
	}
}
