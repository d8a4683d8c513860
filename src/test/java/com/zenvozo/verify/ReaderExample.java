/*
 * Builds a GfpInterface whose main-looper Handler prints each message and keeps a copy in replies.
 * await runs the looper until a message of the wanted kind arrives and takes it out, so a test can
 * wait for replies that the Bluetooth thread posts. bluetoothReader walks through pairing,
 * connecting, the serial number, an image, a feature, a template match and disconnecting.
 */
package com.zenvozo.verify;

import static com.zenvozo.verify.GfpAlgorithmApp.MSG_BT_STATE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The example: an app that talks to a paired GFP reader over Bluetooth and prints each reply. */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	final List<Message> replies = new ArrayList<>();
	final GfpInterface gfp = new GfpInterface(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			System.out.println(Integer.toHexString(msg.what) + " " + msg.arg1 + " " + msg.arg2);
			// Copied, because the looper reuses a message once it has been handled.
			replies.add(Message.obtain(msg));
		}
	});

	/**
	 * Makes a single bonded device named GFP-READER, so fpiConnectBT finds it by name.
	 */
	static void pairReader() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(reader).setName("GFP-READER");
		shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
	}

	/** Runs the phone's main loop until a message of that kind is in. */
	Message await(int what) throws InterruptedException {
		// 500 rounds with a 10 ms sleep each give about 5 seconds before the AssertionError.
		for(int i = 0; i < 500; i++, Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for(Message msg : replies) {
				// Reply tags are bytes, and deliver posts them masked with 0xFF; the mask turns a
				// tag such as (byte) 0xB1 into the 0xB1 that was posted. Returning right after the
				// removal ends the loop over replies.
				if(msg.what == (what & 0xFF) && replies.remove(msg)) {
					return msg;
				}
			}
		}
		throw new AssertionError("no message " + what);
	}

	@Test
	public void bluetoothReader() throws Exception {
		pairReader();
		gfp.fpiOpenBT();
		gfp.fpiConnectBT("GFP-READER");
		// The first wait takes STATE_CONNECTING and the second STATE_CONNECTED.
		await(MSG_BT_STATE);
		await(MSG_BT_STATE);
		new ReaderStandIn(gfp.CGfpArithApp.mBtService.mSocket, ReaderStandIn.finger(0.5, 0));
		gfp.fpiSetDevSN("GFP0001");
		gfp.fpiGetDevSN();
		System.out.println("serial number " + new String((byte[]) await(gfp.GFPGetDevSN).obj));
		gfp.fpiGetImage(0);
		await(gfp.GFPGetImage);
		gfp.fpiGetDevFTR(0);
		byte[] feature = (byte[]) await(gfp.GFPGetFeature).obj;
		gfp.fpiGetTemplate(0);
		// Prints the score of the three-feature template against the earlier single feature.
		System.out.println("score " + gfp.sysOneMatch((byte[]) await(gfp.APPGetTemplate).obj, feature));
		gfp.fpiDisconnectBT();
		// Waits for STATE_NONE once the socket is closed.
		await(MSG_BT_STATE);
	}
}
