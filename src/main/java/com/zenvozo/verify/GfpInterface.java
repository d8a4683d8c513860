/*
 * Wraps one GfpAlgorithmApp object and turns each device request into a send call made of a
 * command byte, two parameter bytes, a fourth byte and an optional payload. The transport is
 * chosen on each call from state held in CGfpArithApp. When mBluetoothAdapter is non-null, the
 * call goes through mBtService.gfpBtSend, but only while mState equals STATE_CONNECTED; otherwise
 * it is dropped with no error. When the adapter is null, it goes through gfpFtdiSend with no state
 * check. The fpi methods return nothing, so device results never come back from these calls. The
 * sys methods check local state or call the algorithm object directly and return its result.
 */
package com.zenvozo.verify;

import android.content.Context;
import android.os.Handler;

public class GfpInterface { 

	/**
	 * Command codes passed as the first and fourth arguments of the send calls; they are instance
	 * fields rather than static ones, so they are read through an instance.
	 */
	public final byte APPGetFeature = (byte) 0xA4;
	public final byte APPGetTemplate = (byte) 0xA5;

	public final byte GFPGetDevVer = (byte) 0xB0;
	public final byte GFPGetDevSN = (byte) 0xB1;
	public final byte GFPSetDevSN = (byte) 0xB2;
	public final byte GFPGetImage = (byte) 0xB3;
	public final byte GFPGetFeature = (byte) 0xB4;
	public final byte GFPGetTemplate = (byte) 0xB5;
	public final byte GFPDownVerify = (byte) 0xB6;
	public final byte GFPSearchMatch = (byte) 0xB7;
	public final byte GFPCheckFinger = (byte) 0xB8;
	public final byte GFPDataEncrypt = (byte) 0xB9;
	public final byte GFPDataDecrypt = (byte) 0xBA;
	public final byte GFPGetTPTCnt = (byte) 0xBB;
	public final byte GFPDeleteTPT = (byte) 0xBC;
	public final byte GFPSetBtName = (byte) 0xBD;
	public final byte GFPSetSleepTime = (byte) 0xBE;

	/**
	 * Compared with mBtService.mState to decide whether a Bluetooth send may go out.
	 */
	public static final int STATE_CONNECTED = 3;
	/**
	 * Sensor type values for sysGetBmpHeader, where only 0 and 3 produce a header.
	 */
	public static final int SENSOR_FPC1011 = 0;
	public static final int SENSOR_TCS1 = 1;
	public static final int SENSOR_TCS2 = 2;
	public static final int SENSOR_FPC1020 = 3;
	
	public Context m_Context = null;
	public GfpAlgorithmApp CGfpArithApp = null;

	/**
	 * Every method below works through the object created here, which gets the same context and
	 * handler.
	 */
	public GfpInterface(Context context,Handler fpHandler) {
		m_Context = context;
		CGfpArithApp = new GfpAlgorithmApp(context,fpHandler);
	}

	/**
	 * Tries to open only while no adapter is held; if an adapter already exists, this returns
	 * false rather than true.
	 */
	public boolean fpiOpenBT() {
		if(CGfpArithApp.mBluetoothAdapter == null) {
			return CGfpArithApp.gfpOpenBT();
		}
		return false;
	}
	
	public boolean sysCheckBTOpened() {
		if(CGfpArithApp.mBluetoothAdapter == null) {
			return false;
		}
		return true;
	}	
	
	public boolean sysCheckBTConnected() {
		if(CGfpArithApp.mBluetoothAdapter == null) {
			return false;
		}
		
		// mBtService is read only after the adapter null check, and this check depends on that
		// order.
		if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
			return true;
		}
		return false;
	}	

	public boolean sysCheckUSBConnected() {
		if(CGfpArithApp.uartInterface != null) {
			return CGfpArithApp.uartInterface.accessory_attached;
		}
		return false;
	}

	public void sysCloseBT() {
		if(CGfpArithApp.mBluetoothAdapter == null) {
			return;
		}

		// Closes only when not connected, so an active connection is left open by this call.
		if(CGfpArithApp.mBtService.mState != STATE_CONNECTED) {
			CGfpArithApp.gfpCloseBT();
		}
	}
	
	/**
	 * Returns -1 with no adapter, 0 if already connected, and otherwise whatever gfpConnectBT
	 * returns.
	 */
	public int fpiConnectBT(String devName)
	{
		if(CGfpArithApp.mBluetoothAdapter == null) {
			return -1;
		}

		if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
			return 0;
		}
		return CGfpArithApp.gfpConnectBT(devName);
	}

	public void fpiDisconnectBT()
	{
		if(CGfpArithApp.mBluetoothAdapter == null) {
			return;
		}
		CGfpArithApp.gfpDisconnectBT();
	}
	
	public void sysExit() {
		CGfpArithApp.gfpExit();
	}

	public void sysOnResume() {
		CGfpArithApp.gfpOnResume();
	}

	/**
	 * If any of the three inputs is null, this returns null without calling the algorithm.
	 */
	public byte[] sysGenTemplate(byte[] btArryFTR1, byte[] btArryFTR2, byte[] btArryFTR3) {
		if(btArryFTR1 == null || btArryFTR2 == null || btArryFTR3 == null) {
			return null;
		}

		return CGfpArithApp.gfpGetTemplate(btArryFTR1, btArryFTR2, btArryFTR3);
	}
	
	public void fpiGetVersion() {
		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPGetDevVer, (byte) 0,(byte) 0, GFPGetDevVer, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPGetDevVer,(byte) 0,(byte) 0,GFPGetDevVer,null); 
		}
	}

	public void fpiCheckFinger() 
	{ 
		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPCheckFinger, (byte) 0,(byte) 0, GFPCheckFinger, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPCheckFinger,(byte) 0,(byte) 0,GFPCheckFinger,null); 
		}

	}

	public void fpiGetImage(int iTimeOut)   
	{  
		// A zero timeout becomes 20. Larger values are cut to one byte when sent, so 300 goes out
		// as 44 and 200 as -56.
		if(iTimeOut == 0) iTimeOut = 20;

		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPGetImage, (byte) iTimeOut,(byte) 0, GFPGetImage, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPGetImage,(byte) iTimeOut,(byte) 0,GFPGetImage,null); 
		}

	}

	public void fpiGetFeature(int iTimeOut) 
	{ 
		if(iTimeOut == 0) iTimeOut = 20;

		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				// fpiGetFeature, fpiGetTemplate and fpiGetDevFTR all send the same command,
				// GFPGetFeature, and differ only in the fourth byte: APPGetFeature, APPGetTemplate
				// or GFPGetFeature.
				CGfpArithApp.mBtService.gfpBtSend(GFPGetFeature, (byte) iTimeOut,(byte) 0, APPGetFeature, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPGetFeature,(byte) iTimeOut,(byte) 0,APPGetFeature,null); 
		}

	}

	public void fpiGetTemplate(int iTimeOut) 
	{ 
		if(iTimeOut == 0) iTimeOut = 20;

		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPGetFeature, (byte) iTimeOut,(byte) 0, APPGetTemplate, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPGetFeature,(byte) iTimeOut,(byte) 0,APPGetTemplate,null); 
		}

	}

	public void fpiGetDevFTR(int iTimeOut) 
	{ 
		if(iTimeOut == 0) iTimeOut = 20;

		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPGetFeature, (byte) iTimeOut,(byte) 0, GFPGetFeature, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPGetFeature,(byte) iTimeOut,(byte) 0,GFPGetFeature,null); 
		}

	}
	public void fpiGetDevTPT(int iTimeOut, int iFpSaveNum) 
	{ 
		if(iTimeOut == 0) iTimeOut = 20;

		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				// iFpSaveNum is cut to one byte in the second parameter, so 256 is sent as 0.
				CGfpArithApp.mBtService.gfpBtSend(GFPGetTemplate, (byte) iTimeOut,(byte) iFpSaveNum, GFPGetTemplate, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPGetTemplate,(byte) iTimeOut,(byte) iFpSaveNum,GFPGetTemplate,null); 
		}

	}

	/**
	 * Returns -1 on null input; otherwise it returns the algorithm's own match result.
	 */
	public int sysOneMatch(byte[] btArryTPT, byte[] btArryFTR) 
	{
		if(btArryTPT == null || btArryFTR == null) {
			return -1;
		}

		return CGfpArithApp.gfpOneMatch(btArryTPT,btArryFTR);
	}


	public int sysSearchMatch(int iTPTCnt, byte[] btArryTPT, byte[] btArryFTR, int[] iTPTID) {
		if(btArryTPT == null || btArryFTR == null || iTPTID == null) {
			return -1;
		}
		// Rejects a count of zero or above 8000. For example, 8001 returns -1 before the algorithm
		// is called.
		if(iTPTCnt > 8000 || iTPTCnt == 0) {
			return -1;
		}
		return CGfpArithApp.gfpSearchMatch(iTPTCnt, btArryTPT, btArryFTR, iTPTID);
	}

	public byte[] sysGetBmpHeader(int btSensorType) {
		if(btSensorType == SENSOR_FPC1020) {
			// The native code returns the header as a hex string, which CDataTrans converts to
			// bytes; SENSOR_TCS1 and SENSOR_TCS2 fall through to null.
			return CGfpArithApp.CDataTrans.hexStringToBytes(CGfpArithApp.mGfpVerifyIntf.GetFpc1020BmpHeader());
		}
		else if(btSensorType == SENSOR_FPC1011) {
			return CGfpArithApp.CDataTrans.hexStringToBytes(CGfpArithApp.mGfpVerifyIntf.GetFpc1011BmpHeader());
		}
		return null;
	}

	public void fpiGetTPTCnt() {
		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPGetTPTCnt, (byte) 0,(byte) 0, GFPGetTPTCnt, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPGetTPTCnt,(byte) 0,(byte) 0,GFPGetTPTCnt,null); 
		}
	}

	public void fpiDeleteTPT(int iFpDelNum) {
		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				// The record number goes in the second parameter byte, and the first is fixed at
				// zero.
				CGfpArithApp.mBtService.gfpBtSend(GFPDeleteTPT, (byte) 0,(byte) iFpDelNum, GFPDeleteTPT, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPDeleteTPT,(byte) 0,(byte) iFpDelNum,GFPDeleteTPT,null); 
		}
	}

	public void fpiDownVerify(byte[] byteArryTPT,byte[] byteArryFTR)
	{
		if(byteArryTPT == null || byteArryFTR == null) {
			return;
		}

		// template followed by feature, 258 bytes each
		byte[] mVerifyData = new byte[256 * 2 + 4];
		// Each input must hold at least 258 bytes, or arraycopy throws IndexOutOfBoundsException;
		// any bytes past 258 are ignored. Since 256 * 2 + 4 = 516 = 2 * 258, the buffer is filled
		// exactly.
		System.arraycopy(byteArryTPT, 0, mVerifyData, 0, 256 + 2);
		System.arraycopy(byteArryFTR, 0, mVerifyData, 256 + 2, 256 + 2);

		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPDownVerify, (byte) 0,(byte) 0, GFPDownVerify, mVerifyData);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPDownVerify,(byte) 0,(byte) 0,GFPDownVerify,mVerifyData); 
		}
	}
	
	public void fpiSearchMatch(int iTimeOut)
	{
		// Unlike the other timed requests, this one does not replace a zero timeout with 20, so
		// zero is sent as is.
		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPSearchMatch, (byte) iTimeOut,(byte) 0, GFPSearchMatch, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPSearchMatch,(byte) iTimeOut,(byte) 0,GFPSearchMatch,null); 
		}
	}
	
	public void fpiSetDevSN(String strSN) {
		if(strSN == null) {
			return;
		}
		// Encoded with the platform default charset, with no length limit applied here.
		byte[] btDevSN = strSN.getBytes();
		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPSetDevSN, (byte) 0,(byte) 0, GFPSetDevSN, btDevSN);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPSetDevSN,(byte) 0,(byte) 0,GFPSetDevSN, btDevSN); 
		}
	}
	public void fpiGetDevSN() {
		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPGetDevSN, (byte) 0,(byte) 0, GFPGetDevSN, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPGetDevSN,(byte) 0,(byte) 0,GFPGetDevSN, null); 
		}
	}
	
	public void fpiSetBtName(String strBTName) {
		if(strBTName == null) {
			return;
		}
		
		// Payload layout: 0x00, 0x0B, a length byte, then the name, so a 5-byte name yields 8
		// bytes.
		byte[] btDevName = strBTName.getBytes();
		byte[] btNamePara = new byte[3 + btDevName.length];
		btNamePara[0] = 0x00 ;
		btNamePara[1] = 0x0B ;
		// The length is cut to one byte, so a 300-byte name would be declared as 44 while all 300
		// bytes are still copied.
		btNamePara[2] = (byte) btDevName.length ;
		
		System.arraycopy(btDevName, 0, btNamePara, 3, btDevName.length);
		
		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				CGfpArithApp.mBtService.gfpBtSend(GFPSetBtName, (byte) 0,(byte) 0, GFPSetBtName, btNamePara);
			}
			else {
				// Same effect as the other methods when not connected: nothing is sent.
				return;
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPSetBtName,(byte) 0,(byte) 0,GFPSetBtName, btNamePara); 
		}

	}

	public void fpiSetSleepTime(int iSleepTime) {
		if(CGfpArithApp.mBluetoothAdapter != null)
		{
			if(CGfpArithApp.mBtService.mState == STATE_CONNECTED) {
				// The sleep time is cut to one byte in the first parameter, so values above 127
				// are sent as negative bytes.
				CGfpArithApp.mBtService.gfpBtSend(GFPSetSleepTime, (byte) iSleepTime,(byte) 0, GFPSetSleepTime, null);
			}
		}
		else
		{
			CGfpArithApp.gfpFtdiSend(GFPSetSleepTime,(byte) iSleepTime,(byte) 0,GFPSetSleepTime, null); 
		}
	}
}
