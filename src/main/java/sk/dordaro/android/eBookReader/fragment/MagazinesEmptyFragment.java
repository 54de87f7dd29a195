/*
 * Displays the layout used when there are no magazines and turns its walkthrough text into a link
 * that opens WalkThroughActivity. The layout is inflated without being attached to the container,
 * the text is styled through StringUtil, and the click listener is set on that same view.
 */
package sk.dordaro.android.eBookReader.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.util.StringUtil;

public class MagazinesEmptyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the returned view to the container.
        final View view = inflater.inflate(R.layout.n_emagazines_empty_fragment_layout, container, false);
        final TextView walkThroughLinkTextView = (TextView)view.findViewById(R.id.empty_list_walkthrough_link);
        StringUtil.makeTextViewHyperlink(walkThroughLinkTextView);
        view.findViewById(R.id.empty_list_walkthrough_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), sk.dordaro.android.eBookReader.activity.WalkThroughActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }
}
