/*
 * Declares native entry points for matching, template and feature building, header strings and
 * packet framing, all provided by one native library.
 */
package com.zenvozo.verify;

public class GfpVerifyWell 
{ 
	
	public native int FPMatch(byte[] btArryTPT, byte[] btArryFTR, int iThreshold);

	public native int SearchMatch(int iTPTCnt, byte[] btArryTPT, byte[] btArryFTR, int[] iTPTID);

	public native byte[] FPGetTemplate(byte[] btArryFTR1, byte[] btArryFTR2, byte[] btArryFTR3);

	public native byte[] FPGetFeature(byte[] btArryImage, int iImageWidth, int iImageHeight, int iTopLine);

    public native String GetFpc1020BmpHeader(); 
    
	public native String GetFpc1011BmpHeader();

	public native int GetDataLen(byte btArryData[]);

	public native byte CheckSum(byte btArryData[] , int iDataOffset, int iDataLen);

	public native byte[] PackData(byte btCmd, byte btPara1, byte btPara2, byte btParaH, byte btArryData[], int iDataLen);

   static {
        // Runs once when the class is initialized; if the library cannot be found, it throws
        // UnsatisfiedLinkError.
        System.loadLibrary("gfp_v30_for_android");
    } 
}
