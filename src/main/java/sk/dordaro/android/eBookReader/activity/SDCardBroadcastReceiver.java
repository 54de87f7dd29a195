/*
 * Records when the receiver is created and each intent it receives, in the Android log and as
 * timestamped lines appended to a text file on external storage.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class SDCardBroadcastReceiver extends BroadcastReceiver{

	public final static String LOGTAG="eBookReader";

	// Appends a timestamped line to the log file on the SD card
	public void writeLog(String msg) {
		try {
			// The true flag appends, so entries pile up across calls instead of overwriting.
			BufferedWriter bw=new BufferedWriter(new FileWriter("/sdcard/info_log.txt",true));
			Date now=new Date();
			bw.write(now+":"+msg+"\n");
			bw.close();
		} catch (IOException io) {
			// Write failures are only logged and never reach the caller.
			Log.i(LOGTAG,"cannot save log",io);
		}
	}
	
	public SDCardBroadcastReceiver() {
		// Logs each time an instance is created.
		writeLog("receiver started");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOGTAG,"onReceive "+intent);
		writeLog("onReceive: "+intent.toString());
		
	}

}
