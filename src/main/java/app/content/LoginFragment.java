/*
 * Runs the login screen and three sign-in paths: password login, password login that also
 * registers for biometric login, and biometric login, which decrypts a stored token after a
 * strong-biometric prompt and sends the result to the server. Each path disables the inputs and
 * runs its request on the io scheduler. The response comes back on the main thread to shared
 * observers, which clear and re-enable the fields and then show an error dialog or open the
 * returned URL in a TradingFragment. updateBiometricButton reads BiometricChecker state to decide
 * whether the biometric button shows, whether it is enabled and which biometric listener it
 * carries.
 */
package app.content;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.api.ApiClient;
import biometric.BiometricTokenStore;
import com.dalsano.android.mobile2.MainActivity;
import com.dalsano.android.mobile2.R;
import com.dalsano.android.mobile2.pushy_pns.PushNotifier;
import migration.MigrationPrompt;
import app.model.BmLoginResponse;
import app.model.LoginResponse;
import app.util.BiometricChecker;
import app.util.LocaleUtil;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
import static androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
import static androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;

public class LoginFragment extends Fragment {

    /**
     * Assigned once in onViewCreated. loginClickListener goes on loginButton, while the two
     * biometric listeners take turns on biometricButton, so both must exist before
     * updateBiometricButton first runs.
     */
    private View.OnClickListener loginClickListener;
    private View.OnClickListener biometricLoginClickListener;
    private View.OnClickListener registerBiometricClickListener;
    /**
     * Each request and readiness subscription below is added here, and onDestroy calls dispose() on it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts true but is recomputed by updateBiometricButton in onViewCreated before any click listener can
     * read it.
     */
    private boolean biometricReady = true;

    private Button loginButton;
    private EditText userNameEditText;
    private EditText passwordEditText;
    private View userNameErrorView;
    private View passwordErrorView;
    private Button forgetPasswordButton;
    private Button biometricButton;
    private View biometricButtonGroup;
    private TextView biometricButtonText;
    private androidx.appcompat.widget.AppCompatCheckBox showPasswordCheckbox;

    /**
     * Runs for every response, so both fields are cleared even on failure. When isSuccess() is
     * false, the text from getMessage() is shown and no page opens.
     */
    private final Consumer<LoginResponse> loginSuccessObserver = new Consumer<LoginResponse>() {
        @Override
        public void accept(LoginResponse loginResponse) throws Exception {
            // Fields are cleared before enableInputs, and enableInputs also reruns
            // updateBiometricButton, so the button text and listener reflect any token state
            // changed by this login.
            clearInputs();
            enableInputs();
            if (!loginResponse.isSuccess()) {
                showLoginError(loginResponse.getMessage());
                return;
            }
            // Reached only on success; the URL from the response is handed on unchanged.
            openWebPage(loginResponse.getUrl());
        }
    };
    /**
     * Handles bmLogin responses. When isInvalidKey is true, it shows the key-reset dialog instead
     * of the generic failure. Otherwise it delegates to loginSuccessObserver, which is possible
     * because a BmLoginResponse is accepted as a LoginResponse; that observer clears and
     * re-enables the inputs a second time.
     */
    private final Consumer<BmLoginResponse> biometricLoginObserver = new Consumer<BmLoginResponse>() {
        @Override
        public void accept(BmLoginResponse biometricLoginResponse) throws Exception {
            clearInputs();
            enableInputs();

            // The value is a boxed Boolean, so the null check keeps a null from being unboxed;
            // null is treated like false.
            Boolean invalidKey = biometricLoginResponse.isInvalidKey();
            if(invalidKey != null && invalidKey) {
                showBiometricLoginError(biometricLoginResponse.getMessage());
                return;
            }
            loginSuccessObserver.accept(biometricLoginResponse);
        }
    };
    /**
     * Receives every error signalled by the three request streams. It formats the throwable's
     * localized message into the connection/system error template and shows it in the same dialog
     * as a refused login.
     */
    private final Consumer<? super Throwable> errorObserver = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            clearInputs();
            showLoginError(String.format(getString(R.string.template_string_connection_error_or_system_error), throwable.getLocalizedMessage()));
            enableInputs();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trading_login, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs on every attach, before any view exists, so the push token read later by the login
        // and bmLogin requests can be available.
        PushNotifier.getInstance().registerDevice(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inputs are disabled before validation. If either field is blank after trimming,
        // updateErrorMessages has already shown the matching error view, and the inputs are simply
        // re-enabled.
        loginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableInputs();

                updateErrorMessages();

                if(areInputsEmpty()) {
                    enableInputs();
                    return;
                }

                String languageCode = LocaleUtil.getLanguageCode(getContext());
                String deviceInfo = ApiClient.getInstance().buildDeviceInfo(getContext()).toString();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Defaults to true when the preference has never been written.
                boolean remindPreference = prefs.getBoolean("CAN_RREMIND_FOR_BIOMETRIC_REGISTRATION_NEXT_TIME_PREFERENCE_KEY", true);
                BiometricChecker biometricChecker = BiometricChecker.getInstance(getContext());
                boolean hasHardwareSupport = biometricChecker.hasHardwareSupport();
                boolean hasEnrolledBiometric = biometricChecker.hasEnrolledBiometric();
                boolean isBlackListed = biometricChecker.isBlackListed();
                boolean hasSetUpTokenAlready = biometricChecker.hasSetUpToken();
                boolean biometricLoginReady = hasHardwareSupport && hasEnrolledBiometric && !isBlackListed;
                // Sent with the login request. It is true only when reminders are not turned off,
                // the device is ready and no token is set up yet. Example: hardware present,
                // biometrics enrolled, not black-listed, but a token already exists, so the flag
                // is false.
                boolean canRemindForRegistration = remindPreference && biometricLoginReady && !hasSetUpTokenAlready;

                // Subscribed on io and observed on the main thread so both observers may touch
                // views. The Disposable goes into disposables so onDestroy can cancel a pending
                // request.
                Disposable disposable = ApiClient.getInstance().getService().login(
                        userNameEditText.getText().toString(),
                        passwordEditText.getText().toString(),
                        deviceInfo,
                        languageCode,
                        "md",
                        "light",
                        0,
                        canRemindForRegistration,
                        PushNotifier.getInstance().getPushyToken(getContext())
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(loginSuccessObserver, errorObserver);
                disposables.add(disposable);
            }
        };

        // Hides error views left by a password attempt. startBiometricLogin does its own readiness
        // check and disables the inputs itself.
        biometricLoginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideErrorMessages();
                startBiometricLogin();
            }
        };
        // Registration path. Unlike password login, readiness is checked before emptiness, so a
        // device that is not ready gets the settings reminder whatever the fields hold.
        registerBiometricClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // manually update inputs and error message if any
                disableInputs();
                updateErrorMessages();

                if(!biometricReady) {
                    enableInputs();
                    showBiometricSettingReminder();
                    return;
                }

                if(areInputsEmpty()) {
                    enableInputs();
                    return;
                }

                String languageCode = LocaleUtil.getLanguageCode(getContext());
                String deviceInfo = ApiClient.getInstance().buildDeviceInfo(getContext()).toString();
                // Unlike login, bmPwaLogin sends no push token and no reminder flag. Its response
                // goes through loginSuccessObserver like an ordinary login.
                Disposable disposable = ApiClient.getInstance().getService().bmPwaLogin(
                        userNameEditText.getText().toString(),
                        passwordEditText.getText().toString(),
                        deviceInfo,
                        languageCode,
                        "md",
                        "light"
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(loginSuccessObserver, errorObserver);
                disposables.add(disposable);
            }
        };

        // Views must be looked up here, before hideErrorMessages and updateBiometricButton, which
        // both dereference them.
        loginButton = view.findViewById(R.id.loginButton);
        userNameEditText = view.findViewById(R.id.userNameEditText);
        passwordEditText = view.findViewById(R.id.passwordEditText);
        biometricButton = view.findViewById(R.id.biometricButton);
        biometricButtonGroup = view.findViewById(R.id.biometricButtonGroup);
        biometricButtonText = view.findViewById(R.id.biometricButtonTextView);
        showPasswordCheckbox = view.findViewById(R.id.showPasswordCheckbox);
        userNameErrorView = view.findViewById(R.id.userNameErrorMessageView);
        passwordErrorView = view.findViewById(R.id.passwordErrorMessageView);
        forgetPasswordButton = view.findViewById(R.id.forgetPasswordButton);

        hideErrorMessages();
        // Sets biometricReady and attaches one of the biometric listeners, which is why the
        // listeners are built above.
        updateBiometricButton();

        showPasswordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Changing the input type can change the EditText's typeface, so the current
                // typeface is saved and reapplied.
                Typeface typeface = passwordEditText.getTypeface();
                // Checked shows plain text; unchecked adds the password variation, which masks the
                // characters.
                passwordEditText.setInputType(checked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEditText.setTypeface(typeface);
            }
        });
        showPasswordCheckbox.setChecked(false);


        loginButton.setOnClickListener(loginClickListener);

        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgetPasswordDialog();
            }
        });

        // Starts an asynchronous availability check. When it completes, or fails (onErrorComplete
        // turns a failure into completion), updateBiometricButton runs again on the main thread.
        observeBiometricReadiness();

        // at last.. display migration prompt after main view loaded
        MigrationPrompt migrationPrompt = new MigrationPrompt(getContext());
        // The runnable refreshes the button and repeats the readiness check; when it runs is
        // decided by MigrationPrompt.
        migrationPrompt.showIfNeeded(
                getString(R.string.biometric_key_security_migration_prompt_title),
                getString(R.string.biometric_key_security_migration_prompt_message),
                new Runnable() {
                    @Override
                    public void run() {
                        updateBiometricButton();
                        observeBiometricReadiness();
                    }
                }
        );

        // Opens the biometric prompt automatically only when migration is completed and a token is
        // set up. startBiometricLogin still stops with a reminder if the device is not ready.
        if (migrationPrompt.isCompleted()) {
            // this will pop the biometric prompt to authenticate.
            if(BiometricChecker.getInstance(getContext()).hasSetUpToken()) {
                // only when a biometric token is set up
                startBiometricLogin();
            }
        }
    }

    /**
     * Maps false to GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    private int toVisibility(boolean b) {
        return b ? View.VISIBLE : View.GONE;
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests and readiness checks so their observers do not run against a
        // destroyed fragment. A CompositeDisposable that has been disposed also disposes anything
        // added to it later.
        disposables.dispose();
        super.onDestroy();
    }

    private void showLoginError(String message) {
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.login_failure))
                .setMessage(message)
                .create()
                .show();
    }

    /**
     * ACTION_DIAL with a tel: URI opens a dialer with the number filled in but does not place the
     * call.
     */
    private void callCustomerService() {
        String number = "tel:" + getString(R.string.customer_service_phone_number);
        String title = getString(R.string.call_our_customer_service);
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse(number));
        startActivity(Intent.createChooser(i, title));
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; recipient, subject
     * and body travel as extras.
     */
    private void sendEmailToSupport() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String emailTo = "service@company.example";
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.forget_password_email_template__subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.forget_password_email_template__content));
        startActivity(Intent.createChooser(intent, getString(R.string.email_our_customer_service)));
    }

    /**
     * Shows the number first. Only the Call button leads to callCustomerService; the cancel button
     * has a null listener and just dismisses the dialog.
     */
    private void showCallDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.customer_service_phone_number)
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callCustomerService();
                    }
                })
                .setNegativeButton(R.string.doc_cancel,null)
                .show();
    }

    private void showForgetPasswordDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_forget_password, null);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Gravity BOTTOM with y 0 anchors the dialog to the bottom edge. The attributes are set
        // before show().
        wlp.gravity = Gravity.BOTTOM;
        wlp.y = 0;

        AppCompatImageButton emailButton = dialogView.findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailToSupport();
                dialog.dismiss();
            }
        });

        AppCompatImageButton phoneButton = dialogView.findViewById(R.id.phoneButton);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call dialog is a separate AlertDialog, so dismissing this one does not close
                // it.
                showCallDialog();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Passes the URL under the argument key "url". The cast means the host activity must be a
     * MainActivity, otherwise a ClassCastException is thrown.
     */
    private void openWebPage(String url) {
        Fragment fragment = new TradingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);

        // If getActivity() returns null, the page is silently not shown.
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.showFragment(fragment, 2);
        }
    }

    private void hideErrorMessages() {
        userNameErrorView.setVisibility(View.GONE);
        passwordErrorView.setVisibility(View.GONE);
    }

    /**
     * Trimming makes whitespace-only text count as empty; for example, "  " in either field
     * returns true. This is the same test updateErrorMessages uses.
     */
    private boolean areInputsEmpty() {
        boolean userNameEmpty = userNameEditText.getText().toString().trim().isEmpty();
        boolean passwordEmpty = passwordEditText.getText().toString().trim().isEmpty();
        return userNameEmpty || passwordEmpty;
    }

    /**
     * Disables the buttons and input texts
     */
    private void disableInputs() {
        userNameEditText.setEnabled(false);
        passwordEditText.setEnabled(false);
        loginButton.setEnabled(false);
        biometricButton.setEnabled(false);
        showPasswordCheckbox.setEnabled(false);
        forgetPasswordButton.setEnabled(false);
    }

    /**
     * A null message falls back to the key-needs-remaking text. The dialog cannot be cancelled, so
     * the user has to press OK.
     */
    private void showBiometricLoginError(String msg) {
        if(null == msg) {
            msg = getString(R.string.biometric_login_key_need_to_be_remade_message);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.biometric_login_failed))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.web_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On API 23 and up, OK deletes the stored token and then refreshes the
                        // button, which now carries the registration listener, and rechecks
                        // readiness. Below that level, OK only closes the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // reset token
                            BiometricTokenStore.getInstance().removeToken(getContext());
                            updateBiometricButton();
                            observeBiometricReadiness();
                        }
                    }
                })
                .show();
    }

    private void showBiometricSettingReminder() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.biometric_authentication_reminder_for_checking_device_setting)
                .setPositiveButton(getString(R.string.web_ok), null)
                .show();
    }

    /**
     * Enables everything, including biometricButton. The closing updateBiometricButton call then
     * disables that button again on black-listed devices.
     */
    private void enableInputs() {
        userNameEditText.setEnabled(true);
        passwordEditText.setEnabled(true);
        loginButton.setEnabled(true);
        biometricButton.setEnabled(true);
        showPasswordCheckbox.setEnabled(true);
        forgetPasswordButton.setEnabled(true);
        updateBiometricButton();
    }

    /**
     * Visibility depends only on hardware, enabled state only on the black-list, and
     * biometricReady on all three checks. Example: hardware present, nothing enrolled, not
     * black-listed gives a shown, enabled button with biometricReady false, so a click shows the
     * settings reminder.
     */
    private void updateBiometricButton() {
        BiometricChecker biometricChecker = BiometricChecker.getInstance(getContext());
        boolean hasHardwareSupport = biometricChecker.hasHardwareSupport();
        boolean hasEnrolledBiometric = biometricChecker.hasEnrolledBiometric();
        boolean isBlackListed = biometricChecker.isBlackListed();

        biometricButtonGroup.setVisibility(toVisibility(hasHardwareSupport));

        // disable biometric button for black-listed devices
        biometricButton.setEnabled(!isBlackListed);

        // biometric ready: hardware support, user enrolled and not black-listed
        biometricReady = hasHardwareSupport && hasEnrolledBiometric && !isBlackListed;

        // setOnClickListener replaces the previous listener. A set-up token gives the login
        // action; otherwise the button offers registration.
        if (biometricChecker.hasSetUpToken()) {
            biometricButtonText.setText(R.string.login_biometric_login);
            biometricButton.setOnClickListener(biometricLoginClickListener);
        } else {
            biometricButtonText.setText(R.string.login_register_for_biometric_login);
            biometricButton.setOnClickListener(registerBiometricClickListener);
        }
    }

    /**
     * onErrorComplete turns a failed check into completion, so the button is refreshed either way
     * and no error reaches the subscriber.
     */
    private void observeBiometricReadiness() {
        Disposable disposable = checkBiometricSupport()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorComplete()
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        updateBiometricButton();
                    }
                });
        disposables.add(disposable);
    }

    /**
     * The canAuthenticate switch runs synchronously on the calling thread when this method is
     * called; only the returned Completable is subscribed on io. The switch just logs four result
     * codes. The Completable itself comes from BiometricChecker.checkAvailability.
     */
    private Completable checkBiometricSupport() {
        Log.d("APPDEBUG", "checking locally if device is capable of biometric login...");

        switch (BiometricManager.from(getContext()).canAuthenticate(BIOMETRIC_STRONG)) {
            case BIOMETRIC_SUCCESS:
                Log.d("APPDEBUG", "Has enrolled for biometric authentication");
                break;
            case BIOMETRIC_ERROR_NO_HARDWARE:
                Log.d("APPDEBUG", "No hardware for biometric authentication detected");
                break;
            case BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.d("APPDEBUG", "Hardware for biometric authentication is unavailable");
                break;
            case BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.d("APPDEBUG", "Has hardware for biometric authentication but no biometrics is enrolled");
                break;
        }

        return BiometricChecker.getInstance(getContext()).checkAvailability();
    }

    /**
     * The steps run in this order: readiness check with reminder, then the API level check, then
     * disabling the inputs and reading the token. Below API 23 the method returns silently and
     * leaves the inputs untouched.
     */
    private void startBiometricLogin() {

        if(!biometricReady) {
            showBiometricSettingReminder();
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        disableInputs();
        BiometricTokenStore biometricTokenStore = BiometricTokenStore.getInstance();
        // Read once before the prompt and captured as final, so the callback decrypts exactly this
        // token.
        final String token = biometricTokenStore.getToken(getContext());
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.authenticate_to_login))
                .setSubtitle("")
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .setNegativeButtonText(getString(R.string.web_cancel))
                .build();

        // Every error re-enables the inputs first. User cancel and the negative button return
        // without a dialog. Lockout shows a fixed untitled message. Any other code shows the
        // system's errString under a failure title.
        BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                enableInputs();
                switch(errorCode) {
                    case BiometricPrompt.ERROR_USER_CANCELED:
                        return;
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        return;
                }

                String msg;
                AlertDialog.Builder errDialogBuilder;
                if(BiometricPrompt.ERROR_LOCKOUT == errorCode) {
                    msg = getString(R.string.biometric_authentication_error_message_too_many_attempts);
                    errDialogBuilder = new AlertDialog.Builder(getContext())
                        .setMessage(msg);
                } else {
                    errDialogBuilder = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.biometric_authentication_failed))
                        .setMessage(errString.toString());
                }
                errDialogBuilder.setPositiveButton(getString(R.string.web_ok), null)
                    .show();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Cipher cipher = null;
                    try {
                        cipher = biometricTokenStore.createDecryptCipher(token, false);
                    } catch (BiometricTokenStore.KeyInvalidatedException e) {
                        e.printStackTrace();
                        showBiometricLoginError(null);
                        enableInputs();
                        return;
                    } catch (BiometricTokenStore.AlgorithmException |
                            BiometricTokenStore.CryptoFailureException |
                            InvalidKeyException |
                            BiometricTokenStore.KeyStoreLoadException e) {
                        e.printStackTrace();
                        String msg = null;
                        if(e instanceof UserNotAuthenticatedException) {
                            msg = getString(R.string.biometric_login_token_reset_message_for_user_not_authenticated_exception);
                        } else {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(getString(R.string.biometric_login_failed))
                                    .setMessage(e.getLocalizedMessage())
                                    .show();
                            enableInputs();
                            return;
                        }
                        showBiometricLoginError(msg);
                        enableInputs();
                        return;
                    }

                    try {
                        // The decrypted value is sent to bmLogin as the nonce, and its response
                        // goes to biometricLoginObserver. The inputs stay disabled until an
                        // observer runs.
                        String nonce = biometricTokenStore.decrypt(token, cipher);
                        String languageCode = LocaleUtil.getLanguageCode(getContext());
                        String deviceInfo = ApiClient.getInstance().buildDeviceInfo(getContext()).toString();
                        Disposable disposable = ApiClient.getInstance().getService().bmLogin(
                                nonce,
                                deviceInfo,
                                languageCode,
                                "md",
                                "light",
                                PushNotifier.getInstance().getPushyToken(getContext())
                            ).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(biometricLoginObserver, errorObserver);
                        disposables.add(disposable);
                    } catch (BiometricTokenStore.CryptoFailureException e) {
                        // A failed decrypt shows the exception's message and re-enables the inputs
                        // but keeps the stored token.
                        new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.biometric_login_failed))
                                .setMessage(e.getLocalizedMessage())
                                .show();
                        enableInputs();
                        e.printStackTrace();
                    }
                } else {
                    enableInputs();
                }
            }
        };

        // the callback runs on the main thread
        BiometricPrompt prompt = new BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(getContext()),
                authCallback
        );
        // Shows the system prompt; the result arrives in authCallback while the inputs stay
        // disabled.
        prompt.authenticate(promptInfo);
    }

    /**
     * Every response and error handler calls this, so no typed password remains after an attempt
     * ends.
     */
    private void clearInputs() {
        userNameEditText.setText("");
        passwordEditText.setText("");
    }

    /**
     * Each error view is set on its own. Example: a filled user name with a blank password shows
     * only the password error.
     */
    private void updateErrorMessages() {
        boolean userNameEmpty = userNameEditText.getText().toString().trim().isEmpty();
        boolean passwordEmpty = passwordEditText.getText().toString().trim().isEmpty();
        userNameErrorView.setVisibility(toVisibility(userNameEmpty));
        passwordErrorView.setVisibility(toVisibility(passwordEmpty));
    }
}
