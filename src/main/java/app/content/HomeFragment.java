/*
 * Shows a home page banner of text, text colour and image, first from per-language values cached
 * in shared preferences and image storage, then, when the network is up, from a JSON feed whose
 * content replaces them if its update version differs. onResume calls loadBanner, which shows the
 * cache and starts a BannerFetchTask; onFetchFinished checks the result and starts the image load,
 * and onSaveResult stores the new text, colour and version only after the image save succeeds. The
 * fields lastUpdateVersion, bannerText and bannerTextColor carry state between those two
 * callbacks. onClick maps each of eight buttons to a page shown through MainActivity.
 */
package app.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalsano.android.mobile2.MainActivity;
import com.dalsano.android.mobile2.R;
import com.dalsano.android.mobile2.fragment.ContactFragment;

import app.task.BannerFetchTask;
import app.task.ImageDownloadTask;

import app.util.ImageUtils;
import app.util.LocaleUtil;
import app.util.NetworkChecker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for its own buttons, for the banner fetch and for the image save, so all
 * three flows report back into this instance.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, BannerFetchTask.BannerFetchCallback, ImageDownloadTask.ResultListener {
    TextView welcomeTextView;
    ImageView welcomeImageView;

    BannerFetchTask bannerTask;

    /**
     * Set in onCreateView, which Android runs before onResume, so loadBanner and the later
     * callbacks find it ready.
     */
    SharedPreferences prefs;
    /**
     * Each key below is prefixed with the language code, so for a code of en the text sits under
     * enHOME_BANNER_TEXT and every language keeps its own banner and version.
     */
    String prefsName = "HOMEBANNER";
    String textKey = "HOME_BANNER_TEXT";
    String textColorKey = "HOME_BANNER_TEXT_COLOR";
    String updateVersionKey = "HOME_BANNER_UPDATE_VERSION";

    /**
     * Held between onFetchFinished and onSaveResult, which writes them only once the image save
     * succeeds.
     */
    String lastUpdateVersion;
    String bannerText;
    String bannerTextColor;

    /**
     * The cached banner is shown before any network work, so the page has content while the fetch
     * runs. A fetch starts only when the network check passes.
     */
    private void loadBanner() {
        boolean networkStatus = NetworkChecker.checkNetwork(getActivity(), false);
        showCachedBanner();

        if (networkStatus) {
            bannerTask = new BannerFetchTask(this, getActivity(), false);
            bannerTask.execute("https://www.broker.example/includes/js/mobile_app_home_image.json");
        }
    }

    /**
     * With nothing cached for the language, the text falls back to the welcomeMsg string and the
     * colour to #0146ad. These locals hide the fields of the same names, which hold only fetched
     * values awaiting a save.
     */
    private void showCachedBanner() {
        String languageCode = LocaleUtil.getLanguageCode(getActivity());
        String bannerText = prefs.getString(languageCode + textKey, getActivity().getResources().getString(R.string.welcomeMsg));
        String bannerTextColor = prefs.getString(languageCode + textColorKey, "#0146ad");

        welcomeTextView.setText(bannerText);
        welcomeTextView.setTextColor(Color.parseColor(bannerTextColor));

        // Reads the image stored by loadImage under the same name, for example enHomeBannerImage
        // for a code of en.
        welcomeImageView.setImageBitmap(ImageUtils.loadBitmap(getActivity(), languageCode + "HomeBannerImage"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // loadBanner needs the activity for the network check, preferences and resources, so a
        // detached page skips it.
        if (getActivity() != null) {
            loadBanner();
        }
    }

    @Override
    public void onFetchStarted() {

    }

    @Override
    public void onFetchFinished(JSONArray bannerResult) {
        // A null result changes nothing, leaving the cached banner that loadBanner has already
        // shown.
        if (bannerResult == null) {
            return;
        }

        try {
            FragmentActivity activity = getActivity();

            if (activity == null) {
                return;
            }

            // Only hex colours with 3, 6 or 8 lowercase digits are accepted
            String bannerTextPattern = "#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})";
            Pattern pattern = Pattern.compile(bannerTextPattern);

            String languageCode = LocaleUtil.getLanguageCode(activity);
            // Only the first array element is read. A missing element or key throws JSONException,
            // which the catch below handles by showing the cache.
            JSONObject rootObject = bannerResult.getJSONObject(0);

            JSONObject dateObject = rootObject.getJSONObject("date");
            String serverUpdateVersion = dateObject.getString("lastUpdateVersion");

            String localUpdateVersion = prefs.getString(languageCode + updateVersionKey, "");

            // A version equal to the one stored for this language means the cache is current, so
            // nothing is parsed or downloaded.
            if (!serverUpdateVersion.equals(localUpdateVersion)) {
                JSONObject languageObject = rootObject.getJSONObject(languageCode);

                lastUpdateVersion = serverUpdateVersion;
                bannerText = languageObject.getString("text");
                bannerTextColor = languageObject.getString("textColor");

                Matcher matcher = pattern.matcher(bannerTextColor);

                // matches() needs the whole string to fit, so an uppercase value such as #1A2B3C
                // fails and is only logged, leaving the cached banner on screen with no image load
                // and no save.
                if (matcher.matches()) {
                    // A 3-digit colour is widened to 6 digits, since Color.parseColor reads only 6
                    // or 8; the widened one is shown and cached.
                    bannerTextColor = bannerTextColor.replaceFirst("^#(.)(.)(.)$", "#$1$1$2$2$3$3");
                    // By now a value such as #abc has become #aabbcc. Text and colour are shown at
                    // once, while loadImage saves the image under the name showCachedBanner reads
                    // and reports through onSaveResult.
                    ImageUtils.applyTextStyle(activity, welcomeTextView, languageObject.getString("text"), bannerTextColor);
                    ImageUtils.loadImage(this, activity, welcomeImageView, languageCode + "HomeBannerImage", languageObject.getString("imageUrl"));
                } else {
                    Log.d("APPDEBUG", "not match");
                }
            }
        } catch (JSONException e) {
            // Reached when a key is missing or has the wrong type, in which case the page shows
            // the cache again.
            e.printStackTrace();
            showCachedBanner();
        }
    }

    @Override
    public void onSaveResult(Boolean isSuccess) {
        // The image download outlives the page: once the page has left its activity, nothing is
        // written or shown, as in onFetchFinished, and the next fetch tries again.
        if (getActivity() == null) {
            return;
        }

        // On success the fields set in onFetchFinished are written under the current language's
        // keys.
        if (isSuccess) {
            // The language is read again here, and its keys get the values kept from
            // onFetchFinished.
            String languageCode = LocaleUtil.getLanguageCode(getActivity());
            String bannerTextKey = languageCode + textKey;
            String bannerTextColorKey = languageCode + textColorKey;
            String localUpdateVersionKey = languageCode  + updateVersionKey;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(localUpdateVersionKey, lastUpdateVersion);
            editor.putString(bannerTextKey, bannerText);
            editor.putString(bannerTextColorKey, bannerTextColor);
            // commit writes synchronously; its boolean result is not checked.
            editor.commit();
        } else {
            // A failed image save puts the cached text, colour and image back over the newly shown
            // text and colour.
            showCachedBanner();
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            return;
        }

        String languageCode = LocaleUtil.getLanguageCode(getActivity());
        Bundle bundle;

        Fragment aFragment;
        int fragmentType;

        // Each web page case shows its page and returns inside the switch, and the other cases
        // break to the shared showFragment call below. Every case passes a fragmentType of 2, and
        // unknown ids return with no change.
        switch (v.getId()) {
            case R.id.videoButton:
                ((MainActivity)getActivity()).showPageTitle(getActivity().getResources().getString(R.string.homePage_video), false);
                aFragment =  new VideoFragment();
                fragmentType = 2;
                break;
            case R.id.dailyNewsletterButton:
                bundle = new Bundle();
                // The language code in the path picks the page language to match the app.
                bundle.putString("url", "https://www.broker.example/" + languageCode + "/trading_tools/technical_anaylsis_tools/archives/app.html");
                bundle.putBoolean("isNewWebView", true);

                ((MainActivity)getActivity()).showPageTitle(getResources().getString(R.string.homePage_dailyNewsletter), false);
                aFragment =  new WebFragment();
                aFragment.setArguments(bundle);
                fragmentType = 2;

                ((MainActivity)getActivity()).showFragment(aFragment, fragmentType);
                return;
            case R.id.tastyMoneyButton:
                bundle = new Bundle();
                bundle.putString("url", "https://www.broker.example/" + languageCode + "/webinar/app_video/");
                bundle.putBoolean("isNewWebView", true);

                ((MainActivity)getActivity()).showPageTitle(getResources().getString(R.string.homePage_webinar), false);
                aFragment =  new FullscreenWebFragment();
                aFragment.setArguments(bundle);
                fragmentType = 2;

                ((MainActivity)getActivity()).showFragment(aFragment, fragmentType);
                return;
            case R.id.warrantEducationButton:
                bundle = new Bundle();
                bundle.putString("url", "https://www.broker.example/" + languageCode + "/warrants_promotion/app_video/index.html");
                bundle.putBoolean("isNewWebView", true);

                ((MainActivity)getActivity()).showPageTitle(getResources().getString(R.string.homePage_warrantEducation), false);
                aFragment =  new FullscreenWebFragment();
                aFragment.setArguments(bundle);
                fragmentType = 2;

                ((MainActivity)getActivity()).showFragment(aFragment, fragmentType);
                return;
            case R.id.docButton:
                ((MainActivity)getActivity()).showPageTitle(getActivity().getResources().getString(R.string.homePage_doc), false);
                aFragment =  new DocumentFragment();
                fragmentType = 2;
                break;
            case R.id.bankInfoButton:
                ((MainActivity)getActivity()).showPageTitle(getActivity().getResources().getString(R.string.homePage_bankInfo), false);
                aFragment =  new BankInfoFragment();
                fragmentType = 2;
                break;
            case R.id.holidayButton:
                ((MainActivity)getActivity()).showPageTitle(getActivity().getResources().getString(R.string.homePage_holiday), false);
                aFragment =  new HolidayFragment();
                fragmentType = 2;
                break;
            case R.id.contactButton:
                ((MainActivity)getActivity()).showPageTitle(getActivity().getResources().getString(R.string.homePage_contact), false);
                aFragment =  new ContactFragment();
                fragmentType = 2;
                break;
            default:
                return;
        }

        ((MainActivity)getActivity()).showFragment(aFragment, fragmentType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and click listeners are bound here, before onResume can call loadBanner, which
        // uses welcomeTextView and welcomeImageView.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        welcomeTextView = view.findViewById(R.id.welcomeMsgTextView);
        welcomeImageView = view.findViewById(R.id.welcomeImage);

        view.findViewById(R.id.videoButton).setOnClickListener(this);
        view.findViewById(R.id.dailyNewsletterButton).setOnClickListener(this);
        view.findViewById(R.id.tastyMoneyButton).setOnClickListener(this);
        view.findViewById(R.id.warrantEducationButton).setOnClickListener(this);
        view.findViewById(R.id.docButton).setOnClickListener(this);
        view.findViewById(R.id.bankInfoButton).setOnClickListener(this);
        view.findViewById(R.id.holidayButton).setOnClickListener(this);
        view.findViewById(R.id.contactButton).setOnClickListener(this);

        prefs = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the task from the latest onResume is held, so only that fetch is asked to cancel.
        if (bannerTask != null) {
            bannerTask.cancel(true);
        }
    }
}
