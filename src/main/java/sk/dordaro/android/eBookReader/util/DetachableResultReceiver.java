/*
 * Wraps a ResultReceiver so its listener can be removed and set again without losing results.
 * Results that arrive while no listener is set are queued in oldData. When setListener is given a
 * listener, the queue is replayed oldest first and then emptied. lastData keeps the most recently
 * delivered bundle so resendLastData can deliver it again.
 */
package sk.dordaro.android.eBookReader.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import unnamed.TextHelper;

public class DetachableResultReceiver extends ResultReceiver implements Parcelable {
	public static final String TAG = TextHelper.appendSimpleName(DetachableResultReceiver.class, TextHelper.startBuilder("eBookReader - "));

	public static final String RESULT_CODE = "result_code";

	public Receiver listener = null;
	public Bundle lastData = null;
	public List<Bundle> oldData = null;

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	public DetachableResultReceiver(Handler pHandler) {
		super(pHandler);
	}

	@Override
	public void onReceiveResult(int pResultCode, Bundle pResultData) {
		// The code is stored inside the bundle, so queued and resent bundles can be delivered
		// again with their original code.
		pResultData.putInt(RESULT_CODE, pResultCode);
		if(listener != null) {
			listener.onReceiveResult(pResultCode, pResultData);
			// lastData changes only on direct delivery or on replay, never when a bundle is
			// queued.
			lastData = pResultData;
		} else {
			// keep results until a listener is attached
			if(oldData == null)
				oldData = new ArrayList<Bundle>();

			oldData.add(pResultData);
		}
	}

	public boolean setListener(Receiver pListener) {
		boolean retVal = false;

		// Passing null removes the listener, so results that arrive later are queued again.
		listener = pListener;
		if((listener != null) && (oldData != null) && (!oldData.isEmpty())) {
			retVal = true;
			// Queued results are replayed in the order they came, and lastData ends up as the newest.
			for(Bundle lBundle : oldData) {
				listener.onReceiveResult(lBundle.getInt(RESULT_CODE), lBundle);
				lastData = lBundle;
			}
			oldData.clear();
		}

		// Returns true only when at least one queued result was replayed.
		return retVal;
	}

	public void resendLastData() {
		if(lastData != null)
			listener.onReceiveResult(lastData.getInt(RESULT_CODE), lastData);
	}
}
