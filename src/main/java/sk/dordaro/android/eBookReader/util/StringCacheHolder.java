/*
 * Keeps one StringCache, created lazily on first request, alive across configuration changes in a
 * retained fragment, and destroys it with its background thread when the fragment ends.
 */
package sk.dordaro.android.eBookReader.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class StringCacheHolder extends Fragment {
	public static final String FRAG_TAG = "StringCacheHolder";

	public StringCache stringCache = null;

	public StringCache getStringCacheManager() {
		if (stringCache == null)
			stringCache = new StringCache();
		return stringCache;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps stringCache across activity recreation.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		if (stringCache != null) {
			stringCache.destroy();
			stringCache = null;
		}
		super.onDestroy();
	}

}
