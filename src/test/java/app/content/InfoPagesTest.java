/*
 * Checks that each static info page shows its string resource. The fragment is added to a fresh
 * FragmentActivity, and the text of the first child of the page's root ScrollView must equal the
 * expected string.
 */
package app.content;

import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsano.android.mobile2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    private void assertShows(Fragment page, int text) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The page's root view must be a ScrollView whose first child is the TextView; any other
        // layout fails these casts.
        TextView shown = (TextView) ((ScrollView) page.getView()).getChildAt(0);
        assertEquals(activity.getString(text), shown.getText().toString());
    }

    @Test
    public void bankInfoPageShowsTheBankAccounts() {
        assertShows(new BankInfoFragment(), R.string.bankInfo_content);
    }

    @Test
    public void holidayPageShowsTheHolidays() {
        assertShows(new HolidayFragment(), R.string.holiday_content);
    }
}
