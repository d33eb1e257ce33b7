package app.content;

import androidx.fragment.app.Fragment;

import com.dalsano.android.mobile2.R;

/**
 * Shows the market holidays, as kept in the app's resources.
 */
public class HolidayFragment extends Fragment {

    public HolidayFragment() {
        super(R.layout.fragment_holiday);
    }
}
