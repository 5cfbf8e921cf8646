/*
 * Stand-in for libdmtx's Java binding, which wraps a native library with no build for a desktop
 * JVM. Written from this app's calls only; DMTXImage hands the decoding on to ZXing.
 */
package org.libdmtx;

/**
 * One Data Matrix code found in an image.
 */
public class DMTXTag {
	/** The decoded text. */
	public final String id;

	DMTXTag(String id) {
		this.id = id;
	}
}
