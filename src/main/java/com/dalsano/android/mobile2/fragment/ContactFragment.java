/*
 * Builds the contact screen and turns its static texts into actions. Each hotline's displayed
 * number is reshaped into a tel: URI and handed to the dialer. The map button first tries a map
 * app with a fixed geo search, and falls back to the contact page in the device language if that
 * fails. Link spans in the email text are swapped for spans that open the same address without an
 * underline.
 */
package com.dalsano.android.mobile2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalsano.android.mobile2.R;

import app.util.LocaleUtil;

public class ContactFragment extends Fragment {

    TextView csHotlineView;
    TextView dealingHotlineView;
    TextView mapButtonView, emailButtonView;


    /**
     * Opens a map app on a geo search for the head office, or the page at backupUrl if that is not
     * possible.
     */
    public static void openMap(Activity activity, String backupUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?z=16&q=Example+Brokerage+%28Head+Office%29"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Starting the geo intent throws, for example when no installed app handles geo URIs;
            // the browser page is then opened instead.
            openUrl(activity, backupUrl);
        }
    }

    public static synchronized void openUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void replaceUrlSpans(Spannable text) {
        // Each span's range is read before it is removed, because a detached span no longer
        // reports its start and end.
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            // The replacement keeps the same URL and range, so tapping still opens the link.
            text.setSpan(new NoUnderlineUrlSpan(span.getURL()), start, end, 0);
        }
    }

    public void openContactUsPage() {
        String lang = LocaleUtil.getLanguageCode(getActivity());
        // The language code becomes the first path segment of the contact page address, so each
        // language gets its own page.
        String url = "https://www.broker.example/" + lang + "/contact_us/";
        openMap(getActivity(), url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        csHotlineView = view.findViewById(R.id.csHotline);
        csHotlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is taken from the visible text. For example, "(852) 1234 5678"
                // becomes "+852) 1234 5678", then "+852- 1234 5678", then "+852-12345678", giving
                // "tel:+852-12345678".
                String phone = String.format("tel:%s", csHotlineView.getText().toString().replaceAll("\\(", "+").replaceAll("\\)", "-").replaceAll(" ", ""));
                // ACTION_DIAL only fills in the dialer and waits for the user to confirm the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(phone));
                ContactFragment.this.startActivity(callIntent);
            }
        });

        dealingHotlineView = view.findViewById(R.id.dealingHotline);
        dealingHotlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = String.format("tel:%s", dealingHotlineView.getText().toString().replaceAll("\\(", "+").replaceAll("\\)", "-").replaceAll(" ", ""));
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(phone));
                ContactFragment.this.startActivity(callIntent);
            }
        });

        mapButtonView = view.findViewById(R.id.mapButton);
        mapButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContactUsPage();
            }
        });

        emailButtonView = view.findViewById(R.id.emailButton);
        if (emailButtonView != null) {
            // The cast requires the view's text to be held as a Spannable; the spans are replaced
            // in place on that same text object.
            replaceUrlSpans((Spannable) emailButtonView.getText());
        }
        return view;
    }

    /**
     * Keeps URLSpan's click handling but draws the link without an underline.
     */
    private class NoUnderlineUrlSpan extends URLSpan {
        NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // This must run after super, which has just turned underlining on.
            ds.setUnderlineText(false);
        }
    }

}
