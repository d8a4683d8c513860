/*
 * Frames requests to the reader, sends them over Bluetooth (BtService) or USB (UartInterface), and
 * turns the bytes both links pass to gfpReceive into Handler messages. gfpPack must run before
 * each request, because it records the tag and frame that deliver() reads; gfpPack and gfpReceive
 * share this state under the object's lock. A template request needs three reply features, which
 * are merged on the phone. Matching and template building call GfpVerifyWell directly.
 */
package com.zenvozo.verify;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.Arrays;

/**
 * The reader's two links, Bluetooth and USB, whose replies it hands to the caller's Handler, and
 * matching through the native library.
 */
public class GfpAlgorithmApp {

	/**
	 * Sent with arg1 -2 when a frame's end byte is not 0x0D, and -1 when its checksum byte
	 * differs.
	 */
	static final int MSG_FRAME_ERROR = 0xA0;
	static final int MSG_BT_STATE = 0xA1;
	private static final byte APPGetTemplate = (byte) 0xA5;
	private static final int MATCH_THRESHOLD = 80;

	public BluetoothAdapter mBluetoothAdapter = null;
	public BtService mBtService = null;
	public UartInterface uartInterface = null;
	public DataTrans CDataTrans = new DataTrans();
	public GfpVerifyWell mGfpVerifyIntf = new GfpVerifyWell();

	final Handler mHandler;
	/**
	 * Tag of the latest request: it becomes the what of each reply message and decides whether
	 * deliver() gathers features.
	 */
	private byte mParaH;
	private byte[] mSendFrame;
	/**
	 * Bytes read that do not yet make a whole frame, kept between reads.
	 */
	private byte[] mRecvBuf = new byte[0];
	/**
	 * The first two features of a template request; mFeatureCnt counts them and gfpPack resets it.
	 */
	private final byte[][] mFeatures = new byte[2][];
	private int mFeatureCnt = 0;

	public GfpAlgorithmApp(Context context, Handler fpHandler) {
		mHandler = fpHandler;
		uartInterface = new UartInterface(context, this);
	}

	public boolean gfpOpenBT() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null) {
			return false;
		}
		// enable() is only requested, not awaited, so true can come back while the adapter is
		// still turning on.
		if(!adapter.isEnabled()) {
			adapter.enable();
		}
		mBtService = new BtService(this);
		// A non-null adapter also makes deliver() resend over Bluetooth rather than USB.
		mBluetoothAdapter = adapter;
		return true;
	}

	public void gfpCloseBT() {
		mBtService.stop();
		mBluetoothAdapter = null;
	}

	public int gfpConnectBT(String devName) {
		for(BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			// Takes the first bonded device with exactly this name. 0 means the connect was only
			// started and its outcome comes as MSG_BT_STATE; -1 means no device matched.
			if(devName.equals(device.getName())) {
				mBtService.connect(device);
				return 0;
			}
		}
		return -1;
	}

	public void gfpDisconnectBT() {
		mBtService.stop();
	}

	public void gfpExit() {
		uartInterface.DestroyAccessory();
		if(mBluetoothAdapter != null) {
			gfpCloseBT();
		}
	}

	public void gfpOnResume() {
		uartInterface.ResumeAccessory();
	}

	public byte[] gfpGetTemplate(byte[] btArryFTR1, byte[] btArryFTR2, byte[] btArryFTR3) {
		return mGfpVerifyIntf.FPGetTemplate(btArryFTR1, btArryFTR2, btArryFTR3);
	}

	public int gfpOneMatch(byte[] btArryTPT, byte[] btArryFTR) {
		return mGfpVerifyIntf.FPMatch(btArryTPT, btArryFTR, MATCH_THRESHOLD);
	}

	public int gfpSearchMatch(int iTPTCnt, byte[] btArryTPT, byte[] btArryFTR, int[] iTPTID) {
		return mGfpVerifyIntf.SearchMatch(iTPTCnt, btArryTPT, btArryFTR, iTPTID);
	}

	public void gfpFtdiSend(byte btCmd, byte btPara1, byte btPara2, byte btParaH, byte[] btArryData) {
		uartInterface.SendData(gfpPack(btCmd, btPara1, btPara2, btParaH, btArryData));
	}

	/** Frames a request and keeps its tag and frame for the reply. */
	synchronized byte[] gfpPack(byte btCmd, byte btPara1, byte btPara2, byte btParaH, byte[] btArryData) {
		int iDataLen = btArryData == null ? 0 : btArryData.length;
		mParaH = btParaH;
		mFeatureCnt = 0;
		mSendFrame = mGfpVerifyIntf.PackData(btCmd, btPara1, btPara2, btParaH, btArryData, iDataLen);
		return mSendFrame;
	}

	/** Gathers what a link read until a whole frame is in, then delivers it. */
	public synchronized void gfpReceive(byte[] buffer, int len) {
		byte[] buf = Arrays.copyOf(mRecvBuf, mRecvBuf.length + len);
		System.arraycopy(buffer, 0, buf, mRecvBuf.length, len);
		mRecvBuf = buf;
		// A frame is a 7-byte header, n data bytes (n from GetDataLen), a checksum byte and the
		// 0x0D end byte, so 7 + n + 2 bytes; a 3-byte serial number gives 12. A partial frame
		// waits in mRecvBuf, and every whole frame from one read is handled.
		while(mRecvBuf.length >= 7) {
			int iDataLen = mGfpVerifyIntf.GetDataLen(mRecvBuf);
			int iFrameLen = 7 + iDataLen + 2;
			if(mRecvBuf.length < iFrameLen) {
				return;
			}
			byte[] frame = Arrays.copyOf(mRecvBuf, iFrameLen);
			// The frame is removed before it is checked, so a bad frame is dropped and parsing
			// goes on at the next header.
			mRecvBuf = Arrays.copyOfRange(mRecvBuf, iFrameLen, mRecvBuf.length);
			if(frame[iFrameLen - 1] != 0x0D) {
				mHandler.obtainMessage(MSG_FRAME_ERROR, -2, 0).sendToTarget();
			} else if(mGfpVerifyIntf.CheckSum(frame, 1, 6 + iDataLen) != frame[iFrameLen - 2]) {
				mHandler.obtainMessage(MSG_FRAME_ERROR, -1, 0).sendToTarget();
			} else {
				// Data runs from 7 to 7 + n; header byte 2 holds the reader's result and is passed
				// on as arg2.
				deliver(Arrays.copyOfRange(frame, 7, 7 + iDataLen), frame[2] & 0xFF);
			}
		}
	}

	private void deliver(byte[] data, int result) {
		if(mParaH == APPGetTemplate) {
			// The first two replies are stored and the same frame is sent again on the open link.
			// Resending skips gfpPack, so the count is kept. The third reply is merged with the
			// two stored ones into a template.
			if(mFeatureCnt < 2) {
				mFeatures[mFeatureCnt++] = data;
				if(mBluetoothAdapter != null) {
					mBtService.write(mSendFrame);
				} else {
					uartInterface.SendData(mSendFrame);
				}
				return;
			}
			data = gfpGetTemplate(mFeatures[0], mFeatures[1], data);
		}
		// arg1 is the data length, arg2 the reader's result and obj the data.
		mHandler.obtainMessage(mParaH & 0xFF, data.length, result, data).sendToTarget();
	}
}
