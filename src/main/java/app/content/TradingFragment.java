/*
 * Hosts the trading web view and connects its bridge messages to native features: biometric
 * registration and confirmation, TOTP codes, the push token, and a stored reminder preference.
 * Every event from TradingView reaches bridgeDelegate. Boom events are dispatched by their
 * "purpose" string to the handlers below, and these answer through sendMessageToWebView under
 * "MESSAGE_TYPE__BOOM". Route and SSO events switch MainActivity in and out of trading mode and
 * can send the user back to the login screen. onViewCreated must register purposes and attach the
 * delegate before initialize and login. The methods share tradingView, disposables and
 * twoFaAccountId.
 */
package app.content;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsano.android.mobile2.ContactUsActivity;
import com.dalsano.android.mobile2.MainActivity;
import com.dalsano.android.mobile2.R;
import com.dalsano.android.mobile2.persistence.database.AppDatabase;
import com.dalsano.android.mobile2.pushy_pns.PushNotifier;
import com.dalsano.monex_boom_white_label_api.TradingView;

import adapters.AccountsAdapter;
import app.api.ApiClient;
import app.filechooser2.ActivityHost;
import app.totp.OtpAuthUrl;
import app.totp.OtpGenerator;
import app.totp.TotpCounter;
import app.util.ServerTimeSync;
import biometric.BiometricTokenStore;
import biometric.RsaTokenCipher;
import dao.AccountDao;
import model.Account;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;

public class TradingFragment extends Fragment {

    /**
     * Built once in the constructor and attached in onViewCreated, so every view created for this
     * fragment instance shares it, including its routeHandled flag.
     */
    private final TradingView.EventDelegate bridgeDelegate;

    /**
     * Set in onViewCreated; until then the bridge methods that call it must not run.
     */
    private TradingView tradingView;

    /**
     * Sent by requestBiometricAuth and sendBiometricResult when no token can be read; mapErrorCode
     * matches none of its branches, so the web view receives errCode 4 along with the
     * not-registered message.
     */
    private final int notRegisteredCode = 1234001;

    /**
     * Owns the subscriptions for 2FA registration and for each OTP picker dialog; onDestroy
     * disposes them all together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Row id returned by the DAO insert for the 2FA account that registerTotpAccount created
     * during this fragment's lifetime; null until the first registration or after that row was
     * replaced.
     */
    private Long twoFaAccountId = null;

    /**
     * Subclasses override onResult. The base body does nothing, so the super calls in overrides
     * have no effect.
     */
    private abstract static class AuthCallback {
        public void onResult(boolean success, Integer errorCode, String message) { }
    }

    public TradingFragment() {
        bridgeDelegate = new TradingView.EventDelegate() {
            private boolean routeHandled = false;

            @Override
            public boolean onEvent(TradingView.TradingViewEvent event) {
                switch (event.getType()) {
                    case Boom:
                        final HashMap data = event.getData();
                        // A missing data map or purpose leaves purpose null; no branch matches,
                        // and the event is ignored.
                        final String purpose = data != null ? (String) data.get("purpose") : null;
                        if ("biometric.registration.start".equals(purpose)) {
                            startBiometricRegistration();
                        } else if ("biometric.registration.result".equals(purpose)) {
                            handleBiometricRegistrationResult(event);
                        } else if ("totp.request".equals(purpose)) {
                            showOtpPicker();
                        } else if ("totp.register".equals(purpose)) {
                            registerTotpAccount(event);
                        } else if ("biometric.registration.preference".equals(purpose)) {
                            saveRemindPreference(event);
                        }
                        else if ("web.app.settings.bioAuth".equals(purpose)) {
                            setBiometricEnabled(data);
                        }
                        else if ("pns.start".equals(purpose)) {
                            sendPushToken();
                        }
                        else if ("biometric.request".equals(purpose)) {
                            requestBiometricAuth();
                        }
                        break;
                    case Route:
                        // Only the first Route event for this delegate switches MainActivity into
                        // trading mode. Later routes from in-page navigation leave it unchanged.
                        if (routeHandled) {
                            break;
                        }
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) {
                            mainActivity.setTradingMode(true);
                        }
                        routeHandled = true;
                        break;

                    case SSOLogoutFailure:
                        // A logout failure only informs the user; the dialog can be cancelled and
                        // the user stays on the trading view.
                        new AlertDialog.Builder(getContext())
                            .setTitle(getSsoMessage(event))
                            .setMessage(event.getMessage())
                            .setPositiveButton(getString(R.string.web_ok), null)
                            .show();
                        break;

                    case SSOLoginFailure:
                    case SSOLogoutSuccess:
                    case SSOSessionTimeOut:
                        final String message = event.getMessage();
                        // With a non-empty message, the user must acknowledge a dialog that cannot
                        // be cancelled, and OK returns to the menu. With a null or empty message,
                        // the return happens at once.
                        if (message != null && !message.equals("")) {
                            new AlertDialog.Builder(getContext())
                                .setTitle(getSsoMessage(event))
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.web_ok), (dialog, which) -> returnToMenu())
                                .show();
                        } else {
                            returnToMenu();
                            return false;
                        }
                        break;

                    default:
                        break;
                }
                return false;
            }
        };
    }


    /**
     * Every purpose the delegate dispatches on is registered here under the Boom message type;
     * "pns.key" is the purpose that sendPushToken sends. A purpose added to onEvent also needs a
     * line here.
     */
    private void registerMessageTypes(TradingView tradingView) {
        tradingView.registerPurposeSupport(
            "MESSAGE_TYPE__BOOM",
            "biometric.registration.start");
        tradingView.registerPurposeSupport(
            "MESSAGE_TYPE__BOOM",
            "biometric.registration.result"
        );
        tradingView.registerPurposeSupport(
            "MESSAGE_TYPE__BOOM",
            "totp.request"
        );
        tradingView.registerPurposeSupport(
            "MESSAGE_TYPE__BOOM",
            "totp.register"
        );
        tradingView.registerPurposeSupport(
            "MESSAGE_TYPE__BOOM",
            "biometric.registration.preference"
        );
        tradingView.registerPurposeSupport(
            "MESSAGE_TYPE__BOOM",
            "web.app.settings.bioAuth"
        );
        tradingView.registerPurposeSupport(
            "MESSAGE_TYPE__BOOM",
            "pns.start"
        );
        tradingView.registerPurposeSupport(
            "MESSAGE_TYPE__BOOM",
            "pns.key"
        );
        tradingView.registerPurposeSupport(
            "MESSAGE_TYPE__BOOM",
            "biometric.request"
        );
    }

    /**
     * Shows a strong-biometric prompt tied to a fresh encryption cipher and reports the outcome
     * exactly once through callback. The report is success with no code, error with the
     * BiometricPrompt code, or failure with a null code when below API 23 or when the cipher
     * cannot be made. Registration passes deletePreviousToken true so stored tokens are cleared
     * before the new key is used.
     */
    private void authenticateWithBiometric(String title, String errorTitle, boolean deletePreviousToken, AuthCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onResult(false, null, "Android API level < 23 unexpectedly");
            return;
        }

        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setSubtitle("")
                        .setAllowedAuthenticators(BIOMETRIC_STRONG)
                        .setNegativeButtonText(getString(R.string.web_cancel))
                        .build();

        try {
            if (deletePreviousToken) {
                // Runs before createEncryptCipher, so a registration attempt clears old tokens
                // even if the cipher then fails.
                BiometricTokenStore.getInstance().clearAll(getContext());
            }
            // If the cipher cannot be created, a dialog is shown and the callback reports the
            // failure with no error code.
            Cipher encCipher = BiometricTokenStore.getInstance().createEncryptCipher();
            BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Log.d("APPDEBUG", "onAuthenticationError: ");

                    // Cancellations are only logged here; they still go to the callback below and
                    // map to code 2 in mapErrorCode.
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        Log.d("APPDEBUG", "Biometric authentication cancelled");
                    }

                    if (errorCode != BiometricPrompt.ERROR_LOCKOUT) {
                        callback.onResult(false, errorCode, errString.toString());
                    } else {
                        // Lockout is reported with the app's own message
                        callback.onResult(false, errorCode, getString(R.string.biometric_authentication_error_message_too_many_attempts));
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Log.d("APPDEBUG", "onAuthenticationFailed: ");
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    Log.d("APPDEBUG", "onAuthenticationSucceeded: ");
                    callback.onResult(true, null, null);
                }
            };
            BiometricPrompt biometricPrompt =
                new BiometricPrompt(this, ContextCompat.getMainExecutor(getContext()), authCallback);
            // Wrapping the cipher in a CryptoObject makes the prompt unlock that keystore key
            // instead of only checking presence.
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(encCipher));

        } catch (
                BiometricTokenStore.KeyStoreLoadException | InvalidKeyException | BiometricTokenStore.AlgorithmException | BiometricTokenStore.KeyInvalidatedException |
                        BiometricTokenStore.CryptoFailureException e
        ) {
            Log.d("APPDEBUG", "Failed to prepare cipher for encryption, exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            new AlertDialog.Builder(getContext())
                .setTitle(errorTitle)
                .setMessage(getString(R.string.error_occurred_when_trying_to_prepare_cipher_for_encryption))
                .setPositiveButton(getString(R.string.web_ok), null)
                .show();
            callback.onResult(false, null, null);
        }
    }

    /**
     * Registration flow, step one: after the prompt, the outcome goes to the web view as device
     * info, and the web view later answers with a "biometric.registration.result" event.
     */
    private void startBiometricRegistration() {
        authenticateWithBiometric(
                getString(R.string.login_register_for_biometric_login),
                getString(R.string.biometric_registration_failure), true,
                new AuthCallback() {
                    @Override
                    public void onResult(boolean success, Integer errorCode, String message) {
                        super.onResult(success, errorCode, message);
                        sendDeviceInfo(success, errorCode, message);
                    }
                });
    }

    /**
     * Serves as the check for being registered. It returns null below API 23 and whenever the
     * stored token is missing, cannot be decrypted, or the key fails, since every exception is
     * swallowed.
     */
    private String getBiometricToken() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        BiometricTokenStore biometricTokenStore = BiometricTokenStore.getInstance();
        String encryptedToken = biometricTokenStore.getToken(getContext());
        try {
            Cipher cipher = biometricTokenStore.createDecryptCipher(encryptedToken, false);
            return biometricTokenStore.decrypt(encryptedToken, cipher);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Translates a page into the route id the web app expects. CONTACT_US maps here, but openPage
     * opens it natively; LOGOUT has no route and returns null.
     */
    private String pageRoute(TradingPage page) {
        switch (page) {
            case PORTFOLIO:
                return "main";
            case HISTORY:
                return "history";
            case SYMBOL_LOOKUP:
                return "symbolLookup";
            case ORDER_STATUS:
                return "orderStatus";
            case ACCOUNT_BALANCE:
                return "accountBalance";
            case STOCK_QUOTE:
                return "quote";
            case MARKET_HOLIDAY:
                return "holiday";
            case PLACE_ORDER:
                return "orderPlace";
            case SETTING:
                return "settings";
            case IPO:
                return "ipo";
            case FUNDS_MANAGEMENT:
                return "fundsManagement";
            case CONTACT_US:
                return "contactUs";
        }
        return null;
    }

    /**
     * Leaves trading mode and replaces the current screen with a new LoginFragment; nothing
     * happens once the fragment is detached.
     */
    private void returnToMenu() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setTradingMode(false);
            mainActivity.showFragment(new LoginFragment(), 2);
        }
    }

    /**
     * Parses the otpAuthUrl from the event on the io scheduler, stores the account, and submits
     * its current code on the main thread; any throwable, including a parse failure, shows the
     * failure dialog with its message instead.
     */
    private void registerTotpAccount(final TradingView.TradingViewEvent event) {
        Observable obs = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                Log.d("APPDEBUG", "creating 2FA account...");
                final Uri totpUrl = Uri.parse((String) event.getData().get("otpAuthUrl"));
                Account parsedAcc = OtpAuthUrl.parse(totpUrl).toAccount();
                AccountDao accountDao = AppDatabase.getInstance().accountDao();
                // Within one fragment lifetime, a second request with the same secret reuses the
                // stored row instead of inserting a duplicate. A different secret deletes the
                // earlier row first, so at most one account from this session stays stored.
                if (twoFaAccountId != null) {
                    Account acc = accountDao.findById(twoFaAccountId);
                    if (acc != null) {
                        Log.d("APPDEBUG", "a 2FA account has been created in this login session before");
                        String existingSecretKey = acc.getSecret();
                        String newSecretKey = parsedAcc.getSecret();

                        if (existingSecretKey != null && existingSecretKey.equals(newSecretKey)) {
                            Log.d("APPDEBUG", "detected repeated identical creation, aborted creation, using existing account to generate OTP...");
                            return generateOtpCode(acc);
                        } else {
                            Log.d("APPDEBUG", "new 2FA account is different, removing the 2FA account created in this login session before...");
                            accountDao.delete(acc);
                            twoFaAccountId = null;
                        }
                    }
                }

                // Remembers the new row id so a later request in this session can detect repeats
                // against it.
                twoFaAccountId = accountDao.insert(parsedAcc);
                Log.d("APPDEBUG", "created new 2FA account");
                return generateOtpCode(parsedAcc);
            }
        });
        final Consumer<String> onSuccess = new Consumer<String>() {
            @Override
            public void accept(String otp) {
                submitOtp(otp);
            }
        };
        final Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.title_2fa_registration_failed))
                    .setMessage(String.format(getString(R.string.template_message_2fa_registration_failure), throwable.getLocalizedMessage()))
                    .setPositiveButton(getString(R.string.web_ok), null)
                    .show();
            }
        };

        Disposable disposable = obs
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(onSuccess, onError);
        // Kept in disposables so leaving the fragment cancels a pending registration before its
        // callbacks touch the destroyed view.
        disposables.add(disposable);
    }

    /**
     * Registration flow, final step. The dialog titled as a failure is shown unless the web view
     * reports success with a non-blank token, which is then encrypted and stored. For example,
     * token "   " trims to empty and shows the failure dialog with the web view's message.
     */
    private void handleBiometricRegistrationResult(TradingView.TradingViewEvent event) {
        final HashMap data = event.getData();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.biometric_registration_failure))
                .setPositiveButton(getString(R.string.web_ok), null);
        if (data != null) {
            final String message = (String) data.get("message");
            builder.setMessage(message);
            Boolean success = (Boolean) data.get("success");
            if (success) {
                final String token = (String) data.get("token");
                if (token == null || token.trim().isEmpty()) {
                    builder.show();
                } else {
                    persistBiometricToken(token, message);
                }
            } else {
                builder.show();
            }
        }
        else {
            builder.show();
        }
    }

    /**
     * Tells the web app that a bottom-bar item was clicked, using the route id from pageRoute as
     * btnId.
     */
    private void sendMenuClick(String menuPath) {
        JSONObject message = new JSONObject();
        try {
            message.put("purpose", "app.web.bottomBar.menuItem.click");
            message.put("btnId", menuPath);
        } catch (JSONException e) {
            throw new IllegalStateException("Failed to notify about clicked button by bridge", e);
        }

        tradingView.sendMessageToWebView("MESSAGE_TYPE__BOOM", message);
    }

    /**
     * Encrypts the token with a new encryption cipher and saves it; the web view's message is
     * reused as the body of the success dialog. Below API 23 it returns silently, with no dialog.
     */
    private void persistBiometricToken(String token, String message) {
        Log.d("APPDEBUG", "do biometric authentication before persisting login token...");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        try {
            Cipher encCipher = BiometricTokenStore.getInstance().createEncryptCipher();
            BiometricTokenStore tokenStorage = BiometricTokenStore.getInstance();
            String encrypted = tokenStorage.encrypt(token, encCipher);
            tokenStorage.saveToken(getContext(), encrypted);
            Log.d("APPDEBUG", "Successfully encrypted and persisted biometric login token");
            new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.biometric_registration_success))
                .setMessage(message)
                .setPositiveButton(getString(R.string.web_ok), null)
                .show();

        } catch (
            BiometricTokenStore.KeyStoreLoadException |
                InvalidKeyException |
                BiometricTokenStore.AlgorithmException |
                BiometricTokenStore.KeyInvalidatedException |
                BiometricTokenStore.CryptoFailureException e
        ) {
            e.printStackTrace();
            new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.biometric_registration_failure))
                .setMessage(getString(R.string.error_occurred_when_trying_to_persist_login_token))
                .setPositiveButton(getString(R.string.web_ok), null)
                .show();
        }
    }

    /**
     * Fails fast with the not-registered code when no stored token can be read, so the prompt only
     * appears for registered users.
     */
    private void requestBiometricAuth() {
        if (getBiometricToken() == null) {
            sendBiometricResult(false, notRegisteredCode, getString(R.string.not_registered_for_biometric_authentication));
            return;
        }

        authenticateWithBiometric(
                getString(R.string.authenticate_to_confirm),
                getString(R.string.biometric_authentication_failed), false,
                new AuthCallback() {
                    @Override
                    public void onResult(boolean success, Integer errorCode, String message) {
                        super.onResult(success, errorCode, message);
                        sendBiometricResult(success, errorCode, message);
                    }
                });
    }

    /**
     * Starts from the device info JSON built by ApiClient and adds the outcome. errCode appears
     * only on failure; for example, the user pressing cancel gives ERROR_NEGATIVE_BUTTON, which is
     * sent as 2.
     */
    private void sendDeviceInfo(boolean success, Integer errorCode, String message) {
        JSONObject deviceInfo = ApiClient.getInstance().buildDeviceInfo(getContext());
        try {
            deviceInfo.put("purpose", "biometric.registration.provide_device_info");
            deviceInfo.put("success", success);
            if (!success) {
                deviceInfo.put("errCode", mapErrorCode(errorCode));
            }
            if (message != null) {
                deviceInfo.put("message", message);
            }
        } catch (JSONException e) {
            // put only throws JSONException for keys or values JSON cannot hold, so this is
            // treated as a programming error rather than reported to the web view.
            throw new IllegalStateException("Failed to provide device info for biometric registration", e);
        }

        tradingView.sendMessageToWebView("MESSAGE_TYPE__BOOM", deviceInfo);
    }

    /**
     * Answers "pns.start" by sending the token from PushNotifier under purpose "pns.key".
     */
    private void sendPushToken() {
        Log.d("APPDEBUG", "providing push notification token for registration...");
        JSONObject request = new JSONObject();
        try {
            request.put("purpose", "pns.key");
            request.put("pnskey", PushNotifier.getInstance().getPushyToken(getContext()));
        }
        catch (JSONException e) {
            Log.d("APPDEBUG", "Failed to provide pushy token for pushy notification registration");
            throw new IllegalStateException("Failed to provide pushy token for pushy notification registration", e);
        }

        tradingView.sendMessageToWebView("MESSAGE_TYPE__BOOM", request);
        Log.d("APPDEBUG", "provided push notification token");
    }

    /**
     * The flag is read through String.valueOf, so both Boolean true and the string "true" enable.
     * Any other value, such as "yes" or a null entry ("null"), counts as false and removes the
     * stored token when it matches access. A map without "enable" changes nothing.
     */
    private void setBiometricEnabled(HashMap data) {
        if (data.containsKey("enable")) {
            Boolean enable = Boolean.parseBoolean(String.valueOf(data.get("enable")));
            String access = (String) data.get("access");
            if (!enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                BiometricTokenStore.getInstance().removeTokenIfMatches(getContext(), access);
            }
        }
    }

    /**
     * Shows a bottom-anchored dialog of stored accounts and their live codes; choosing one sends
     * that code to the web view.
     */
    private void showOtpPicker() {
        final Context ctx = getContext();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_pick_otp, null);

        AppCompatTextView noAvailableAccountTextView = dialogView.findViewById(R.id.noAvailableAccountTextView);
        // Lets any links in the text shown for an empty account list be tapped.
        noAvailableAccountTextView.setMovementMethod(LinkMovementMethod.getInstance());

        RecyclerView accountsRecyclerView = dialogView.findViewById(R.id.accountsRecyclerView);
        AccountsAdapter accountListAdapter = new AccountsAdapter(ctx);
        accountListAdapter.setEmptyView(noAvailableAccountTextView);
        accountsRecyclerView.setAdapter(accountListAdapter);
        accountsRecyclerView.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.VERTICAL, false));

        final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(dialogView).create();
        WindowManager.LayoutParams windowAttributes = dialog.getWindow().getAttributes();
        windowAttributes.gravity = Gravity.BOTTOM;
        windowAttributes.y = 0;


        // The adapter's account and code streams live only as long as this dialog. Disposing the
        // group on dismissal stops them, and adding the group to disposables stops them when the
        // fragment is destroyed first.
        final CompositeDisposable dialogDisposables = new CompositeDisposable();
        dialogDisposables.add(accountListAdapter.observeAccounts().subscribe()); // Disposes on disposal of dialogDisposables
        dialogDisposables.add(accountListAdapter.observeCodes().subscribe()); // Disposes on disposal of dialogDisposables
        disposables.add(dialogDisposables);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogDisposables.dispose();
            }
        });


        accountListAdapter.setOnAccountSelectedListener(new AccountsAdapter.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(String otp) {
                dialog.dismiss();
                // Disposing twice is harmless with RxJava, since dismissal triggers the listener
                // above as well.
                dialogDisposables.dispose();
                submitOtp(otp);
            }
        });


        dialog.show();
    }

    /**
     * Stores the web view's choice about reminding for biometric registration in default shared
     * preferences under the key exactly as written. Nothing is stored when data, the key or its
     * value is missing, and the value must be a Boolean.
     */
    private void saveRemindPreference(TradingView.TradingViewEvent event) {
        final HashMap data = event.getData();
        if (data != null) {
            if (data.containsKey("value")) {
    
                Object value = data.get("value");
                if(value != null) {
                    Boolean shouldRemind = (Boolean)value;
                    Context ctx = getContext();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("CAN_RREMIND_FOR_BIOMETRIC_REGISTRATION_NEXT_TIME_PREFERENCE_KEY", shouldRemind);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Builds the "biometric.submit" reply. Success sends device info, errCode 0 and the decrypted
     * token, while failure sends only the mapped code and message.
     */
    private void sendBiometricResult(boolean success, Integer errorCode, String message) {
        if (success) {
            // A success whose token can no longer be read becomes the not-registered failure; the
            // recursive call passes false, so it cannot recurse again.
            if (getBiometricToken() == null) {
                sendBiometricResult(false, notRegisteredCode, getString(R.string.not_registered_for_biometric_authentication));
                return;
            }
        }

        JSONObject data = success ? ApiClient.getInstance().buildDeviceInfo(getContext()) : new JSONObject();

        try {
            data.put("success", success);
            data.put("purpose", "biometric.submit");
            if (success) {
                data.put("errCode", 0);
                data.put("biometric_token", getBiometricToken());
            } else {
                data.put("errCode", mapErrorCode(errorCode));
            }
            if (message != null) {
                data.put("message", message);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Failed to submit biometric authentication result through bridge", e);
        }

        tradingView.sendMessageToWebView("MESSAGE_TYPE__BOOM", data);
    }

    /**
     * Sends a generated or picked code to the web view under purpose "totp.submit".
     */
    private void submitOtp(String otp) {
        JSONObject data = new JSONObject();
        try {
            data.put("purpose", "totp.submit");
            data.put("otp", otp);
        } catch (JSONException e) {
            throw new IllegalStateException("Failed to submit OTP", e);
        }

        tradingView.sendMessageToWebView("MESSAGE_TYPE__BOOM", data);
    }

    /**
     * Title for SSO dialogs; event types without a matching string yield null, which leaves the
     * dialog untitled.
     */
    private String getSsoMessage(TradingView.TradingViewEvent event) {
        switch (event.getType()) {
            case SSOLoginSuccess:
                return getString(R.string.login_success);
            case SSOLoginFailure:
                return getString(R.string.login_failure);
            case SSOLogoutSuccess:
                return getString(R.string.logout_success);
            case SSOLogoutFailure:
                return getString(R.string.logout_failure);
            case SSOSessionTimeOut:
                return getString(R.string.session_timeout);
            default:
                return null;
        }
    }

    /**
     * Step 30 and 6 digits are passed to the generator. The time comes from ServerTimeSync, not
     * the device clock, so the code follows server time.
     */
    private String generateOtpCode(Account account) throws RsaTokenCipher.RsaCipherException {
        TotpCounter totpCounter = new TotpCounter(30);
        long currentTime = ServerTimeSync.getInstance().getServerTime();
        long otpCounter = totpCounter.getCounter(currentTime);
        return OtpGenerator.generateTotp(account.getSecret(), otpCounter, 6);
    }

    /**
     * Collapses BiometricPrompt codes into the bridge's codes: 1 unavailable or not enrolled, 2
     * cancelled in any way, 3 lockout, 4 anything else. For example, ERROR_LOCKOUT yields 3 and an
     * unknown code yields 4.
     */
    private Integer mapErrorCode(Integer errorCode) {
        // A missing code (below API 23, or no cipher) counts as everything else.
        if (errorCode == null) {
            return 4;
        }

        if (errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE || errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
            return 1;
        }

        if (errorCode == BiometricPrompt.ERROR_CANCELED) {
            return 2;
        }

        if (errorCode == BiometricPrompt.ERROR_LOCKOUT)
            return 3;

        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
            return 2;
        }

        return 4;
    }

    /**
     * Pages the host can open via openPage; LOGOUT and CONTACT_US are handled natively, the rest
     * become web route clicks.
     */
    public enum TradingPage {
        PORTFOLIO,
        HISTORY,
        SYMBOL_LOOKUP,
        ORDER_STATUS,
        ACCOUNT_BALANCE,
        STOCK_QUOTE,
        MARKET_HOLIDAY,
        CONTACT_US,
        PLACE_ORDER,
        SETTING,
        LOGOUT,
        IPO,
        FUNDS_MANAGEMENT
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so that permission requests the web view started can complete.
        tradingView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: purposes and the delegate must be in place before initialize and
        // login, or early bridge events would find no handler.
        tradingView = view.findViewById(R.id.tradingView);
        registerMessageTypes(tradingView);
        tradingView.setDelegate(bridgeDelegate);
        tradingView.initialize(new ActivityHost(this));

        Bundle args = getArguments();

        // Without arguments the view is initialised but no SSO login is started.
        if (args == null) {
            return;
        }

        // Navigate to the SSO url only once
        if (args.getBoolean("isSSOUrlNew", true)) {
            // Fragment arguments survive view recreation, so clearing the flag stops a recreated
            // view from starting the SSO login again. A missing flag defaults to true, so the
            // first creation logs in.
            args.putBoolean("isSSOUrlNew", false);

            // Navigate to sso url
            String url = args.getString("url");
            tradingView.login(url);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded so that results of activities the web view launched, such as file choosing
        // through ActivityHost, get back to it.
        tradingView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trading, container, false);
    }

    @Override
    public void onDestroy() {
        // Disposed before super so pending registration and picker streams stop before the
        // fragment is torn down.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Detaches the delegate before logout, so events raised after this point are not handled by
     * bridgeDelegate and cannot trigger returnToMenu or dialogs. Does nothing if the view was
     * never created.
     */
    public void releaseTradingView() {
        if (tradingView != null) {
            tradingView.setDelegate(null);
            tradingView.logout();
        }
    }

    /**
     * Web pages are opened by simulating a bottom-bar click inside the web app. Contact us starts
     * a native activity, and logout asks the web view to log out with the delegate still attached,
     * unlike releaseTradingView.
     */
    public void openPage(TradingPage page) {
        switch (page) {
            case PORTFOLIO:
            case HISTORY:
            case SYMBOL_LOOKUP:
            case ORDER_STATUS:
            case ACCOUNT_BALANCE:
            case STOCK_QUOTE:
            case MARKET_HOLIDAY:
            case PLACE_ORDER:
            case SETTING:
            case IPO:
            case FUNDS_MANAGEMENT:
                sendMenuClick(pageRoute(page));
                break;
            case CONTACT_US:
                Intent intent = new Intent(getContext(), ContactUsActivity.class);
                startActivity(intent);
                break;
            case LOGOUT:
                if (tradingView != null) {
                    tradingView.logout();
                }
                break;
        }
    }
}
