/*
 * Holds per-page display data for a viewer. setPageInfo reads the page's file path from the
 * "content.pkg" parser and, for non-webtoon content, loads the cut list into parallel arrays
 * indexed by cut. Getters then return cut rectangles, effects, vibration and sound values by that
 * index. Plain setters and getters also carry a temporary file name and head/tail lengths for roll
 * mode. The cut getters assume setPageInfo has filled the arrays and that isCutView() is true.
 */
package com.meldalio.mv.a119;

import android.content.Context;

import java.util.HashMap;
import java.util.Vector;

public class PageInfo {
	
	private Context context = null;
	private String contentsFilePath = "";
	// cut mode
	private String cutMode = "";
	private int[][] cutInfo = null;
	private String[] cutEffect = null;
	private String[] vibration = null;
	private String[] sound = null;
	/**
	 * Starts true and is only ever cleared, which happens when the page's cut list is missing or
	 * empty.
	 */
	private boolean cutViewFlag = true;
	// roll mode
	private String tmpFileName = "";
	private int tmpFileHeadLen = 0;
	private int tmpFileTailLen = 0;
	
	public PageInfo(Context context) {
		this.context = context;
	}
	
	public void setPageInfo(int storyNum, int pageNum, int contentType) {
		ContentsParser parser = new ContentsParser(context, "content.pkg");
		HashMap<String, Object> contentsInfo = parser.imageInfo(storyNum, pageNum);
		
		contentsFilePath = (String) contentsInfo.get("contentsFilePath");
		
		// Webtoon pages leave every cut field untouched, so only the file path is set for them.
		if (contentType != Constants.CONTENT_TYPE_WEBTOON) {
			cutMode = (String)contentsInfo.get("cutMode");
			Vector<HashMap<String, Object>> vecCutInfo = (Vector<HashMap<String, Object>>) contentsInfo.get("cutInfo");
			if (vecCutInfo != null) {
				int cutInfoLen = vecCutInfo.size();
				if (cutInfoLen == 0)	cutViewFlag = false;
				else {
					int index =0;
					// The four arrays share indexes: entry i of each one describes the i-th cut in
					// vector order.
					cutInfo = new int[cutInfoLen][];
					cutEffect = new String[cutInfoLen];
					vibration = new String[cutInfoLen];
					sound = new String[cutInfoLen];
					for (HashMap<String, Object> tmpCutInfo : vecCutInfo) {
						cutInfo[index] = (int[]) tmpCutInfo.get("arCutImage");
						cutEffect[index] = (String) tmpCutInfo.get("cutEffect");
						vibration[index] = (String) tmpCutInfo.get("vibration");
						sound[index] = (String) tmpCutInfo.get("sound");
						index++;
					}
				}
			} else	cutViewFlag = false;
		}
	}
	
	public String getContentsFilePath() {
		return contentsFilePath;
	}
	
	// cut mode
	public boolean isCutEffect() {
		if (cutMode.equals("c"))	return true;
		else	return false;
	}
	
	public boolean isCutView() {
		return cutViewFlag;
	}
	
	public int[] getCutInfo(int index) {
		return cutInfo[index];
	}
	
	public int getCutInfo(int cutIndex, int index) {
		return cutInfo[cutIndex][index];
	}
	
	public int getCutWidth(int cutIndex) {
		// Width is entry 2 minus entry 0. For a cut {10, 20, 110, 70} the width is 100, and
		// getCutHeight gives 70 - 20 = 50.
		return (cutInfo[cutIndex][2] - cutInfo[cutIndex][0]);
	}
	
	public int getCutHeight(int cutIndex) {
		return (cutInfo[cutIndex][3] - cutInfo[cutIndex][1]);
	}
	
	public int getCutLength() {
		// This is the number of cuts loaded by the last setPageInfo that had a non-empty list.
		return cutInfo.length;
	}
	
	public String getCutEffect(int index) {
		return cutEffect[index];
	}
	
	public String[] getVibration() {
		return vibration;
	}
	
	public String getVibration(int index) {
		return vibration[index];
	}
	
	public boolean getSound(int index) {
		// A null, empty or literal "NULL" value means the cut has no sound.
		if (sound[index] == null || sound[index].equals("")||sound[index].equals("NULL"))	return false;
		else	return true;
	}
	
	public String getSoundPath(int index) {
		return sound[index];
	}
	
	// roll mode
	public void setTmpFileName(String tmpFileName) {
		this.tmpFileName = tmpFileName;
	}
	
	public String getTmpFileName() {
		return tmpFileName;
	}
	
	public void setTmpFileHeadLen(int len) {
		tmpFileHeadLen = len;
	}
	
	public int getTmpFileHeadLen() {
		return tmpFileHeadLen;
	}
	
	public void setTmpFileTailLen(int len) {
		tmpFileTailLen = len;
	}
	
	public int getTmpFileTailLen() {
		return tmpFileTailLen;
	}
}
