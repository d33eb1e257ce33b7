package com.dalsano.android.mobile2;

import android.os.Bundle;

import com.dalsano.android.mobile2.fragment.ContactFragment;

/**
 * Shows the contact page on its own screen, for the trading menu's "contact us" item.
 */
public class ContactUsActivity extends LocalizedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ContactFragment())
                    .commit();
        }
    }
}
