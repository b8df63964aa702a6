/*
 * Sets the host activity's title to About and inflates the fixed about layout. The layout is not
 * attached to the container because the fragment manager attaches it.
 */
package in.syvaria.driver.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.syvaria.driver.R;

public class About extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().setTitle("About");
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
