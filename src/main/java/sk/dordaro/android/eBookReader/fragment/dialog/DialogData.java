package sk.dordaro.android.eBookReader.fragment.dialog;

/**
 * <p>
 * This structure is used in every dialog fragment.
 * It contains all properties shown on the UI.
 * </p>
 * 
 */
public class DialogData {

	/**
	 * The defaults below apply to any field that the caller does not set.
	 */
	public String		mHeadingText		= "Dialog heading";

	public String		mMessageText		= "Some dialog message";

	public String		mPositiveButtonText	= "OK";

	public String		mNegativeButtonText	= "Cancel";

	/**
	 * Neutral text is used only by the single-button INFO layout of CommonDialog.
	 */
	public String		mNeutralButtonText	= "OK";

	/**
	 * true - will be shown heading in the UI
	 * false - won't show heading
	 */
	public boolean		bShowHeading		= true;

	public DialogData() {
	}

	/**
	 * @param nHeadingText heading of the dialog
	 * @param nMessageText message of the dialog
	 * @param nPositiveButtonText text of the positive button
	 * @param nNegativeButtonText text of the negative button
	 */
	public DialogData(final String nHeadingText, final String nMessageText, final String nPositiveButtonText,
			final String nNegativeButtonText) {
		// This constructor leaves mNeutralButtonText at its default "OK". Null arguments are
		// stored as given.
		mHeadingText = nHeadingText;
		mMessageText = nMessageText;
		mPositiveButtonText = nPositiveButtonText;
		mNegativeButtonText = nNegativeButtonText;
	}

	/**
	 * @return the mHeadingText
	 */
	public String getHeadingText() {
		return mHeadingText;
	}

	/**
	 * @return the mMessageText
	 */
	public String getMessageText() {
		return mMessageText;
	}

	/**
	 * @return the mNegativeButtonText
	 */
	public String getNegativeButtonText() {
		return mNegativeButtonText;
	}

	/**
	 * @return the mNeutralButtonText
	 */
	public String getNeutralButtonText() {
		return mNeutralButtonText;
	}

	/**
	 * @return the mPositiveButtonText
	 */
	public String getPositiveButtonText() {
		return mPositiveButtonText;
	}

	/**
	 * @param mHeadingText the mHeadingText to set
	 */
	public void setHeadingText(final String mHeadingText) {
		this.mHeadingText = mHeadingText;
	}

	/**
	 * @param mMessageText the mMessageText to set
	 */
	public void setMessageText(final String mMessageText) {
		this.mMessageText = mMessageText;
	}

	/**
	 * @param mNegativeButtonText the mNegativeButtonText to set
	 */
	public void setNegativeButtonText(final String mNegativeButtonText) {
		this.mNegativeButtonText = mNegativeButtonText;
	}

	/**
	 * @param mNeutralButtonText the mNeutralButtonText to set
	 */
	public void setNeutralButtonText(final String mNeutralButtonText) {
		this.mNeutralButtonText = mNeutralButtonText;
	}

	/**
	 * @param mPositiveButtonText the mPositiveButtonText to set
	 */
	public void setPositiveButtonText(final String mPositiveButtonText) {
		this.mPositiveButtonText = mPositiveButtonText;
	}

	/**
	 * @param nShow @see #bShowHeading
	 */
	public void setShowHeading(final boolean nShow) {
		bShowHeading = nShow;
	}

	/**
	 * @return @see #bShowHeading
	 */
	public boolean showHeading() {
		return bShowHeading;
	}
}
