/*
 * Writes plain text to the system clipboard and reads it back, with one static ClipboardManager
 * shared by every instance. Reading works only after a copy call has stored that manager; before
 * then the reader returns its default.
 */
package com.im30.deviceinfoservice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardTools {
	public static ClipboardManager clipboard = null;
	public void copyTextToClipboard(Context activity, String text) throws Exception{
		// The manager obtained here is kept in the static field so that getTextFromClipboard can
		// use it later.
		clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData textCd = ClipData.newPlainText("data", text);
		clipboard.setPrimaryClip(textCd);
	}
	
	public String getTextFromClipboard(){
		// Returned when no manager is stored, the clipboard is empty or the clip is not plain
		// text; it is the four-letter string, not a null reference.
		String result="null";
		if(clipboard!=null&&clipboard.hasPrimaryClip()&&clipboard.getPrimaryClipDescription().hasMimeType("text/plain")){
			ClipData cd=clipboard.getPrimaryClip();
			// Only the first item of a multi-item clip is read.
			ClipData.Item item = cd.getItemAt(0);
			result=item.getText().toString();
		}
		return result;
	}
	
}
