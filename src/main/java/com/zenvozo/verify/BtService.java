/*
 * Keeps one Bluetooth serial socket to the reader. connect() drops any earlier link, then starts a
 * thread that opens the socket, passes each read to GfpAlgorithmApp.gfpReceive, and stops the link
 * when reading ends. Every change of mState is posted to the app's Handler as MSG_BT_STATE, with
 * the state in arg1. Sends run on the caller's thread through write() on the same socket.
 */
package com.zenvozo.verify;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The reader's Bluetooth serial link: connects on its own thread and hands what it reads to
 * gfpReceive.
 */
public class BtService {

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public int mState = STATE_NONE;
	BluetoothSocket mSocket = null;
	private final GfpAlgorithmApp mApp;

	public BtService(GfpAlgorithmApp app) {
		mApp = app;
	}

	/**
	 * Posts only on a real change, so calling stop() on an idle link sends no second STATE_NONE.
	 */
	private synchronized void setState(int state) {
		if(mState != state) {
			mState = state;
			mApp.mHandler.obtainMessage(GfpAlgorithmApp.MSG_BT_STATE, state, 0).sendToTarget();
		}
	}

	public synchronized void connect(final BluetoothDevice device) {
		// Closing first means a reconnect never leaves two sockets open; it also posts STATE_NONE
		// if a link was up.
		stop();
		setState(STATE_CONNECTING);
		new Thread() {
			public void run() {
				BluetoothSocket socket = null;
				try {
					if(DeviceDependency.shouldUseSecure()) {
						socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					} else {
						socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
					}
					// Stored before the blocking connect() so that stop() on another thread can
					// reach and close it meanwhile.
					mSocket = socket;
					socket.connect();
					setState(STATE_CONNECTED);
					InputStream in = socket.getInputStream();
					byte[] buffer = new byte[1024];
					int len;
					while((len = in.read(buffer)) > 0) {
						mApp.gfpReceive(buffer, len);
					}
				} catch (IOException e) {
				}
				// Only the thread whose socket is still current stops the link, so a thread from
				// an earlier connect() cannot close a newer socket. If socket creation threw, both
				// are null and the link returns to STATE_NONE.
				synchronized(BtService.this) {
					if(mSocket == socket) {
						stop();
					}
				}
			}
		}.start();
	}

	public synchronized void stop() {
		if(mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mSocket = null;
		}
		setState(STATE_NONE);
	}

	public void gfpBtSend(byte btCmd, byte btPara1, byte btPara2, byte btParaH, byte[] btArryData) {
		write(mApp.gfpPack(btCmd, btPara1, btPara2, btParaH, btArryData));
	}

	void write(byte[] frame) {
		try {
			OutputStream out = mSocket.getOutputStream();
			out.write(frame);
			out.flush();
		} catch (IOException e) {
		}
	}
}
