/* Stand-in for the host's "no firmware image for this device type and version" failure. */
package net.embr.fw.application;

public class ImageUnavailableException extends Exception {
	public ImageUnavailableException(String msg) {
		super(msg);
	}
}
