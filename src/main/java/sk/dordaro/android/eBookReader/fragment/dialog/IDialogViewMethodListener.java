package sk.dordaro.android.eBookReader.fragment.dialog;

import sk.dordaro.android.eBookReader.fragment.AbstractLibraryViewFragment;

/**
 * For implementing by listeners who want to listen on dialog Sort option and view method
 *
 */
public interface IDialogViewMethodListener extends IDialogListener {

    public enum ViewType {COMMON, GRID, FAVOURITES}

    /**
     * Chooses how the library is shown.
     */
    public void onShowAs(ViewType id);

    public void onSortBy(AbstractLibraryViewFragment.ListOrder order);
}
