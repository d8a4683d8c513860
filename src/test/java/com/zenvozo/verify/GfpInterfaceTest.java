/*
 * Runs GfpInterface's jobs under Robolectric with assertions, reusing ReaderExample's Handler,
 * replies list, pairReader and await. The Bluetooth test puts a ReaderStandIn on the far end of
 * the connected socket. The other tests match on the phone, check a BMP header, feed gfpReceive
 * split and damaged frames, read back what the USB accessory was sent, and check which releases
 * get a secure socket.
 */
package com.zenvozo.verify;

import static com.zenvozo.verify.BtService.*;
import static com.zenvozo.verify.GfpAlgorithmApp.MSG_BT_STATE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsbManager;

/** The jobs of GfpInterface as an app calls them, in the example's app. */
public class GfpInterfaceTest extends ReaderExample {

	/**
	 * Replaces the example's printing run with an asserting one for this class.
	 */
	@Override
	@Test
	public void bluetoothReader() throws Exception {
		pairReader();
		assertTrue(gfp.fpiOpenBT());
		// No bonded device has this name, so no connect starts and no state message is posted.
		assertEquals(-1, gfp.fpiConnectBT("OTHER"));
		assertEquals(0, gfp.fpiConnectBT("GFP-READER"));
		assertEquals(STATE_CONNECTING, await(MSG_BT_STATE).arg1);
		assertEquals(STATE_CONNECTED, await(MSG_BT_STATE).arg1);
		// From here every frame sent is answered from finger(0, 0).
		new ReaderStandIn(gfp.CGfpArithApp.mBtService.mSocket, ReaderStandIn.finger(0, 0));
		gfp.fpiSetDevSN("GFP0001");
		gfp.fpiGetDevSN();
		assertEquals("GFP0001", new String((byte[]) await(gfp.GFPGetDevSN).obj));

		// One call yields one APPGetTemplate message: three identical features from the same
		// image, merged.
		gfp.fpiGetTemplate(0);
		byte[] template = (byte[]) await(gfp.APPGetTemplate).obj;
		gfp.fpiGetDevFTR(0);
		// Template and feature come from the same image, so the score is 100.
		assertEquals(100, gfp.sysOneMatch(template, (byte[]) await(gfp.GFPGetFeature).obj));
		gfp.fpiDisconnectBT();
		assertEquals(STATE_NONE, await(MSG_BT_STATE).arg1);
		assertEquals(1, replies.size()); // the serial number's set: no fourth feature, no other template
	}

	/**
	 * Computes a feature on the phone from a 192x192 image, the same way ReaderStandIn does.
	 */
	private byte[] feature(double angle, int shift) {
		return gfp.CGfpArithApp.mGfpVerifyIntf.FPGetFeature(ReaderStandIn.finger(angle, shift), 192, 192, 0);
	}

	@Test
	public void matchesOnThePhone() {
		byte[] tpt = gfp.sysGenTemplate(feature(0, 0), feature(0, 1), feature(0, 2));
		// tpts holds two 258-byte templates: the angle-1.5 one at offset 0 and tpt at offset 258.
		byte[] tpts = Arrays.copyOf(gfp.sysGenTemplate(feature(1.5, 0), feature(1.5, 1), feature(1.5, 2)), 2 * 258);
		System.arraycopy(tpt, 0, tpts, 258, 258);
		assertTrue(gfp.sysOneMatch(tpt, feature(0, 1)) >= 80);
		// The angle-1.5 template alone scores 0 against an angle-0 feature.
		assertEquals(0, gfp.sysOneMatch(Arrays.copyOf(tpts, 258), feature(0, 1)));
		int[] id = new int[1];
		assertTrue(gfp.sysSearchMatch(2, tpts, feature(0, 1), id) >= 80);
		// The hit is the slot at offset 258, which holds tpt.
		assertEquals(1, id[0]);
		assertNull(gfp.sysGenTemplate(tpt, null, tpt));
		// With no templates to search, the result is -1.
		assertEquals(-1, gfp.sysSearchMatch(0, tpts, tpt, id));
	}

	@Test
	public void bmpHeaderForFpc1011Only() {
		ByteBuffer header = ByteBuffer.wrap(gfp.sysGetBmpHeader(GfpInterface.SENSOR_FPC1011)).order(ByteOrder.LITTLE_ENDIAN);
		// 1078 = 14 + 40 header bytes + a 256-entry, 4-byte palette; offsets 18 and 22 hold width
		// 152 and height 200.
		assertEquals(1078, header.capacity());
		assertEquals(152, header.getInt(18));
		assertEquals(200, header.getInt(22));
		assertNull(gfp.sysGetBmpHeader(GfpInterface.SENSOR_TCS1));
	}

	@Test
	public void repliesAreGatheredAndChecked() {
		// Sets the expected tag to GFPGetDevSN (0xB1), so the reply is delivered under that what.
		gfp.fpiGetDevSN();
		GfpAlgorithmApp app = gfp.CGfpArithApp;
		byte[] reply = app.mGfpVerifyIntf.PackData(gfp.GFPGetDevSN, (byte) 0, (byte) 0, gfp.GFPGetDevSN, "SN1".getBytes(), 3);
		// The 12-byte reply (7 + 3 + 2) arrives as 5 then 7 bytes, and is delivered only after the
		// second part.
		app.gfpReceive(reply, 5);
		app.gfpReceive(Arrays.copyOfRange(reply, 5, 12), 7);
		reply[10]++; // the sum
		app.gfpReceive(reply, 12);
		reply[10]--;
		reply[11] = 0; // the end byte
		// The end byte is checked before the sum, so this frame gives -2, and the damaged sum
		// above gave -1.
		app.gfpReceive(reply, 12);
		// Runs the main looper so the posted messages reach replies.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals("SN1".getBytes(), (byte[]) replies.get(0).obj);
		assertEquals(0xB1 + " -1 -2", replies.get(0).what + " " + replies.get(1).arg1 + " " + replies.get(2).arg1);
	}

	@Test
	public void usbAccessoryCarriesFrames() throws Exception {
		UsbAccessory accessory = new UsbAccessory("Zenvozo", "GFP", "reader", "3.0", "", "1");
		ShadowUsbManager usb = shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
		// Attaching the accessory and granting permission lets sysOnResume open it.
		usb.setAttachedUsbAccessory(accessory);
		usb.grantPermission(accessory);
		gfp.sysOnResume();
		assertTrue(gfp.sysCheckUSBConnected());
		byte[] data = new byte[258];
		// Two 258-byte arrays are sent as one frame carrying 516 data bytes.
		gfp.fpiDownVerify(data, data);
		File file = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
		// Reads back the bytes the accessory was sent, which must equal the packed frame.
		byte[] frame = Files.readAllBytes(file.toPath());
		assertArrayEquals(gfp.CGfpArithApp.mGfpVerifyIntf.PackData(gfp.GFPDownVerify, (byte) 0, (byte) 0, gfp.GFPDownVerify, new byte[516], 516), frame);
		gfp.sysExit();
		assertFalse(gfp.sysCheckUSBConnected());
	}

	@Test
	public void secureSocketOnlyForListedReleases() {
		// For this manufacturer, release 4.2.1 gets a secure socket and 4.4.2 an insecure one.
		ShadowBuild.setManufacturer("Xiaomi");
		ShadowBuild.setVersionRelease("4.2.1");
		assertTrue(DeviceDependency.shouldUseSecure());
		ShadowBuild.setVersionRelease("4.4.2");
		assertFalse(DeviceDependency.shouldUseSecure());
	}
}
