package sk.dordaro.android.eBookReader.activity;

/**
 * Interface for activities that can be skipped in the walkthrough
 *
 */
public interface IWalkthroughSkipable {
	/**
	 * Signalize, that this activity should be skipped from showing in walkthrough
	 */
	void skipWalkthrught();
}
