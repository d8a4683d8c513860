/*
 * Opens the first attached USB accessory that already has permission, writes frames to its file
 * descriptor, and runs a thread that passes each read to GfpAlgorithmApp.gfpReceive.
 * accessory_attached guards all three calls: ResumeAccessory opens at most once until
 * DestroyAccessory clears the flag, and SendData drops frames while nothing is open.
 */
package com.zenvozo.verify;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The reader's USB link through its FTDI UART accessory; a read thread hands what it reads to
 * gfpReceive.
 */
public class UartInterface {

	public boolean accessory_attached = false;
	private final UsbManager mUsbManager;
	private final GfpAlgorithmApp mApp;
	private ParcelFileDescriptor mFileDescriptor = null;
	private FileOutputStream mOutputStream = null;

	public UartInterface(Context context, GfpAlgorithmApp app) {
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mApp = app;
	}

	public void ResumeAccessory() {
		if(accessory_attached) {
			return;
		}
		UsbAccessory[] accessories = mUsbManager.getAccessoryList();
		// Only the first listed accessory is tried, and only if permission was granted beforehand;
		// nothing here requests it.
		if(accessories == null || !mUsbManager.hasPermission(accessories[0])) {
			return;
		}
		mFileDescriptor = mUsbManager.openAccessory(accessories[0]);
		// On failure the flag stays false, so the next resume tries again.
		if(mFileDescriptor == null) {
			return;
		}
		mOutputStream = new FileOutputStream(mFileDescriptor.getFileDescriptor());
		// Reading and writing share the accessory's one descriptor.
		final FileInputStream in = new FileInputStream(mFileDescriptor.getFileDescriptor());
		new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				int len;
				try {
					while((len = in.read(buffer)) > 0) {
						mApp.gfpReceive(buffer, len);
					}
				} catch (IOException e) {
				}
			}
		}.start();
		accessory_attached = true;
	}

	public void SendData(byte[] btArryData) {
		if(!accessory_attached) {
			return;
		}
		try {
			mOutputStream.write(btArryData);
		} catch (IOException e) {
		}
	}

	public void DestroyAccessory() {
		if(!accessory_attached) {
			return;
		}
		// mOutputStream is not cleared, but SendData checks the flag first.
		accessory_attached = false;
		try {
			mFileDescriptor.close();
		} catch (IOException e) {
		}
	}
}
