package app.content;

import androidx.fragment.app.Fragment;

import com.dalsano.android.mobile2.R;

/**
 * Shows the broker's bank accounts for deposits, as kept in the app's resources.
 */
public class BankInfoFragment extends Fragment {

    public BankInfoFragment() {
        super(R.layout.fragment_bank_info);
    }
}
