package com.zenvozo.verify;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the GFP reader, a device: on the far end of a Robolectric Bluetooth socket it
 * answers each frame with one of the same command, from its finger image.
 */
public class ReaderStandIn extends Thread {

	private final DataInputStream in;
	private final OutputStream out;
	private final byte[] finger;
	private final GfpVerifyWell gfp = new GfpVerifyWell();
	private byte[] devSN = new byte[0];

	public ReaderStandIn(BluetoothSocket socket, byte[] finger) {
		in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		out = shadowOf(socket).getInputStreamFeeder();
		this.finger = finger;
		setDaemon(true);
		start();
	}

	/** A made-up 192x192 finger: sine ridges at an angle, shifted by some pixels. */
	public static byte[] finger(double angle, int shift) {
		byte[] image = new byte[192 * 192];
		for(int i = 0; i < image.length; i++) {
			double d = (i % 192) * Math.cos(angle) + (i / 192) * Math.sin(angle) + shift;
			image[i] = (byte) (128 + 127 * Math.sin(d * 2 * Math.PI / 48));
		}
		return image;
	}

	public void run() {
		try {
			while(true) {
				byte[] frame = new byte[7];
				in.readFully(frame);
				frame = Arrays.copyOf(frame, 9 + gfp.GetDataLen(frame));
				in.readFully(frame, 7, frame.length - 7);
				byte[] data = Arrays.copyOfRange(frame, 7, frame.length - 2);
				byte result = 0;
				switch(frame[1]) {
				case (byte) 0xB1: // GFPGetDevSN
					data = devSN;
					break;
				case (byte) 0xB2: // GFPSetDevSN
					devSN = data;
					break;
				case (byte) 0xB3: // GFPGetImage
					data = finger;
					break;
				case (byte) 0xB4: // GFPGetFeature
				case (byte) 0xB5: // GFPGetTemplate
					data = gfp.FPGetFeature(finger, 192, 192, 0);
					break;
				case (byte) 0xB6: // GFPDownVerify
					result = (byte) gfp.FPMatch(Arrays.copyOf(data, 258), Arrays.copyOfRange(data, 258, 516), 80);
					data = new byte[0];
					break;
				}
				out.write(gfp.PackData(frame[1], result, (byte) 0, frame[4], data, data.length));
				out.flush();
			}
		} catch(IOException e) {
		}
	}
}
