/*
 * Shows a grid of supported e-shops split into a Slovak and a Czech set, with two toggle buttons
 * to switch between them. The factory puts the shop list into the arguments. onCreateView reads it
 * back, splits it into two adapters and shows the SK set first. A shared toggle listener keeps
 * exactly one toggle checked, recolours the pair and swaps the grid's adapter.
 */
package sk.dordaro.android.eBookReader.fragment.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.activity.SupportedEshopListItem;
import sk.dordaro.android.eBookReader.activity.SupportedEshopsAdapter;

public class SupportedEshopsDialog extends DialogFragment {

public Context mContext;
public ToggleButton mSkRegion;
public ToggleButton mCzRegion;
public List<SupportedEshopListItem> mData;
public SupportedEshopsAdapter adapterSk;
public SupportedEshopsAdapter adapterCz;
public GridView grid;

    /**
     * The data also goes into the arguments, so a dialog recreated by the system after a
     * configuration change still has it.
     */
    public
    static SupportedEshopsDialog getInstance(Context mContext, List<SupportedEshopListItem> data) {
        SupportedEshopsDialog dd = new SupportedEshopsDialog();
        dd.setContext(mContext);
        dd.setData(data);
        Bundle arguments = new Bundle();
        arguments.putSerializable("data", new ArrayList<SupportedEshopListItem>(data));
        dd.setArguments(arguments);

        return dd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContext(getActivity());
        // The factory's setters only fill fields of the instance it built, so the list and context
        // are read again here from the arguments and the activity. A dialog recreated by the
        // system would otherwise have null fields.
        setData((List<SupportedEshopListItem>) getArguments().getSerializable("data"));

        View v = inflater.inflate(R.layout.n_dialog_supported_eshops, container);
        v.findViewById(R.id.DialogSupportedEshops_ok_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

            }
        });

        mSkRegion = (ToggleButton) v.findViewById(R.id.DialogSupportedEshops_sk_toggle);
        mCzRegion = (ToggleButton) v.findViewById(R.id.DialogSupportedEshops_cz_toggle);
        mSkRegion.setOnClickListener(toggleButtonListener);
        mCzRegion.setOnClickListener(toggleButtonListener);
        // Marks SK as the active region to match the SK adapter set on the grid below, because the
        // listener treats the checked toggle as the shown region.
        mSkRegion.toggle();
        mSkRegion.setTextColor(Color.parseColor("#0D688A"));


        List<SupportedEshopListItem> listSk = new ArrayList<SupportedEshopListItem>();
        List<SupportedEshopListItem> listCz = new ArrayList<SupportedEshopListItem>();

        // Sorting is by case-sensitive substring of the name, and CZ is tested first. A name
        // holding both "CZ" and "SK" goes to the Czech list, and a name with neither, such as
        // "Books cz", is never shown.
        for (SupportedEshopListItem i : mData) {
            if (i.getEshopName().contains("CZ")) {
                listCz.add(i);
            } else if (i.getEshopName().contains("SK")) {
                listSk.add(i);
            }
        }
        // Both adapters are built once, so switching region only swaps adapters.
        adapterSk = new SupportedEshopsAdapter(mContext, R.layout.n_dialog_supported_eshops_grid_item, listSk);
        adapterCz = new SupportedEshopsAdapter(mContext, R.layout.n_dialog_supported_eshops_grid_item, listCz);

        grid = (GridView) v.findViewById(R.id.DialogSupportedEshops_grid);
        grid.setAdapter(adapterSk);

        return v;
    }

    private void setContext(Context mContext) {
        this.mContext = mContext;
    }

    private void setData(List<SupportedEshopListItem> eshops) {
        this.mData = eshops;
    }

    /**
     * ToggleButton has already flipped its checked state when onClick runs, so a checked button
     * here means it was just selected.
     */
    public View.OnClickListener toggleButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ToggleButton b = (ToggleButton) v;
            if (b.isChecked()) {
                // The switch runs only while the other region is still checked. Unchecking that
                // one leaves exactly one toggle on.
                if (v.equals(mSkRegion)) {
                    if (mCzRegion.isChecked()) {
                        mSkRegion.setTextColor(Color.parseColor("#0D688A"));
                        mCzRegion.setTextColor(Color.parseColor("#000000"));
                        mCzRegion.toggle();
                        grid.setAdapter(adapterSk);
                    }
                } else if (v.equals(mCzRegion)) {
                    if (mSkRegion.isChecked()) {
                        mCzRegion.setTextColor(Color.parseColor("#0D688A"));
                        mSkRegion.setTextColor(Color.parseColor("#000000"));
                        mSkRegion.toggle();
                        grid.setAdapter(adapterCz);
                    }
                }
            } else {
                // keep exactly one region selected: undo unchecking of the active one
                b.toggle();
            }
        }
    };
}
