/*
 * Collects an account-opening, deposit or other-document submission with attached PDFs and images,
 * and posts it as a multipart request. The tab listener switches formType and swaps what the
 * shared name/CA and phone fields mean, keeping each form's values in fields and in
 * SharedPreferences. The file picker controller returns URIs through pickerListener, whose
 * handlers copy or re-encode each file into a temp file, check the running size total and add an
 * Attachment with a table row. On submit, onClick builds positional parameters, validateForm
 * checks them, and SubmitTask drives submitInBackground and onSubmitFinished, which clears
 * everything on success.
 */
package app.content;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalsano.android.mobile2.R;
import com.google.android.material.tabs.TabLayout;

import task.SubmitTask;
import model.Attachment;
import validation.FileValidator;
import app.util.ImageUtil;
import app.util.MultipartUploader;
import app.util.NetworkChecker;
import app.filechooser.FileChooserController;
import app.filechooser.PermissionRequester;
import app.filechooser.TempFiles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 文件上傳表單：開戶、存款及其他文件，可附加PDF或圖片後送出。
 */
public class DocumentFragment extends Fragment implements OnClickListener, SubmitTask.SubmitCallback {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. checkFileSizeLimit requires the new total to be
     * strictly below this, so a total of exactly 10,485,760 bytes is refused.
     */
    private static final long MAX_FILE_SIZE = 10L * 1024L * 1024L; // 10MB

    private enum FileType { PDF, IMAGE }

    /**
     * The toString value is sent as the fifth submit parameter. CREATE_ACCOUNT also changes what
     * the type and phone parameters mean in validation and upload.
     */
    private enum FormType { CREATE_ACCOUNT, DEPOSIT, OTHERS;
        @Override
        public String toString() {
            switch (this) {
                case CREATE_ACCOUNT:
                    return "createAccount";
                case DEPOSIT:
                    return "deposit";
                case OTHERS:
                    return "others";
                default :
                    return "";
            }
        }
    }

    /**
     * These views are hidden or shown by the tab listener: the account label and spinner appear
     * only on the deposit and others tabs, and the phone views only on the create-account tab.
     */
    private TextView accountLabel, nameOrCaLabel, phoneLabel;
    private RelativeLayout accountSpinnerLayout;
    /**
     * nameOrCaEdit holds the person's name on the create-account tab and the CA number on the
     * other two tabs. The tab listener swaps its content and its label.
     */
    private EditText nameOrCaEdit, phoneEdit, emailEdit;
    private Spinner accountSpinner;
    private TableLayout fileTable;
    private LinearLayout tableContainer;
    private LinearLayout submitButton;

    /**
     * Written by the validate helpers and read by showInvalidAlert to pick which lines to add to
     * the message.
     */
    private Boolean nameValid, phoneValid, emailValid, fileValid;
    private FormType formType;

    private ProgressDialog progressDialog;

    private SubmitTask submitTask;

    /**
     * Running byte total of accepted attachments. It is raised in checkFileSizeLimit, lowered by a
     * row's remove button and reset to zero after a successful submit.
     */
    private long totalFileSize;

    /**
     * Kept in the order files were accepted. submitInBackground uploads them in that order, and
     * the remove button deletes the last entry whose URI matches.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();

    /**
     * savedNameOrCa and savedPhone hold the create-account values while a deposit or others tab is
     * shown. savedCaNumber and savedEmail hold the CA number and email while the create-account
     * tab is shown.
     */
    private String savedNameOrCa = "";
    private String savedPhone = "";
    private String accountType = "securities";
    private String savedCaNumber = "";
    private String savedEmail = "";

    /**
     * Backs the "DOCUMENTCONTENT" preferences file with keys ACCOUNTTYPE, CANUMBER and EMAIL,
     * written by saveFormPreferences and read in onCreateView.
     */
    private SharedPreferences appSharedPreferences;

    /**
     * All flags start true, so no field is reported invalid before the first validation. formType
     * starts on the create-account form, the same one onCreateView sets.
     */
    public DocumentFragment() {
        nameValid = true;
        phoneValid = true;
        emailValid = true;
        fileValid = true;
        formType = FormType.CREATE_ACCOUNT;
        totalFileSize = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化檔案選擇器
        picker = new FileChooserController(new PermissionRequester(this), pickerListener);
        picker.setMaxImageSize(1200, 1600);
        // Stored values are read before the views are built, so the first switch from the
        // create-account tab can restore the last CA number, email and account type.
        appSharedPreferences = getActivity().getSharedPreferences("DOCUMENTCONTENT", Context.MODE_PRIVATE);
        accountType = appSharedPreferences.getString("ACCOUNTTYPE", "securities");
        savedCaNumber = appSharedPreferences.getString("CANUMBER", "");
        savedEmail = appSharedPreferences.getString("EMAIL", "");

        View v = inflater.inflate(R.layout.fragment_doc, container, false);

        accountLabel = v.findViewById(R.id.chooseAccountTextView);
        accountSpinnerLayout = v.findViewById(R.id.accountSpinnerLayout);
        accountSpinner = v.findViewById(R.id.accountSpinner);
        nameOrCaLabel = v.findViewById(R.id.nameOrCATextView);
        nameOrCaEdit = v.findViewById(R.id.nameOrCAEditText);
        phoneLabel = v.findViewById(R.id.phoneTextView);
        phoneEdit = v.findViewById(R.id.phoneEditText);
        emailEdit = v.findViewById(R.id.emailEditText);
        // Reset on each inflation so formType agrees with the tab layout's first tab.
        formType = FormType.CREATE_ACCOUNT;

        TabLayout formTypeTabLayout = v.findViewById(R.id.formTypeTabLayout);
        formTypeTabLayout.setTabTextColors(Color.parseColor("#080808"), Color.parseColor("#0146ad"));
        formTypeTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 0, 1 and 2 map to create account, deposit and others.
                switch (tab.getPosition()){
                    case 0:
                        formType = FormType.CREATE_ACCOUNT;

                        nameOrCaLabel.setText(R.string.doc_name);
                        phoneLabel.setVisibility(View.VISIBLE);
                        phoneEdit.setVisibility(View.VISIBLE);
                        accountLabel.setVisibility(View.GONE);
                        accountSpinnerLayout.setVisibility(View.GONE);

                        // The CA number and email are captured before the fields are overwritten
                        // with the stashed name and phone. Example: on the deposit tab with CA
                        // "A123" and email "x@y", switching here stores both, then shows the saved
                        // name and phone with email "x@y".
                        savedCaNumber = String.valueOf(nameOrCaEdit.getText());
                        savedEmail = String.valueOf(emailEdit.getText());

                        nameOrCaEdit.setText(savedNameOrCa);
                        phoneEdit.setText(savedPhone);
                        emailEdit.setText(savedEmail);
                        break;
                    // Tabs 1 and 2 share the same layout; only the form type differs.
                    case 1: case 2:
                        // fromCreateAccount must be computed before formType is overwritten,
                        // because it decides whether the create-account values get stashed.
                        boolean fromCreateAccount = FormType.CREATE_ACCOUNT.equals(formType);
                        switch (tab.getPosition()) {
                            case 1:
                                formType = FormType.DEPOSIT;
                                break;
                            case 2:
                                formType = FormType.OTHERS;
                                break;
                        }

                        nameOrCaLabel.setText(R.string.doc_caNumber);
                        phoneLabel.setVisibility(View.GONE);
                        phoneEdit.setVisibility(View.GONE);
                        accountLabel.setVisibility(View.VISIBLE);
                        accountSpinnerLayout.setVisibility(View.VISIBLE);

                        // Between tabs 1 and 2 the CA number and email stay as they are.
                        if (!fromCreateAccount) break;

                        // The name and phone typed on the create-account tab are kept so that
                        // returning to tab 0 restores them.
                        savedNameOrCa = String.valueOf(nameOrCaEdit.getText());
                        savedPhone = String.valueOf(phoneEdit.getText());

                        // Prevent overriding the email in other page
                        savedEmail = (savedEmail.equals("")? String.valueOf(emailEdit.getText()) : savedEmail);

                        // Restores the account choice: "futures" selects position 1, and any other
                        // value selects position 0.
                        accountSpinner.setSelection(accountType.equals("futures")? 1 : 0);

                        nameOrCaEdit.setText(savedCaNumber);
                        emailEdit.setText(savedEmail);
                        break;
                    default:
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Positions follow the order of spinnerList built below, securities then futures.
                // Any other position falls back to securities.
                switch(position){
                    case 0:
                        accountType = "securities";
                        break;
                    case 1:
                        accountType = "futures";
                        break;
                    default:
                        accountType = "securities";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The spinner gets its items only while attached. The list order fixes the
        // position-to-type mapping in the listener above.
        if (getActivity() != null) {
            List spinnerList = new ArrayList<String>();
            spinnerList.add(getActivity().getResources().getString(R.string.doc_securities));
            spinnerList.add(getActivity().getResources().getString(R.string.doc_futures));

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                    getActivity(), R.layout.item_spinner,  spinnerList);
            spinnerAdapter.setDropDownViewResource(R.layout.item_spinnerdialog);
            accountSpinner.setPrompt(getActivity().getResources().getString(R.string.doc_chooseAccount));
            accountSpinner.setAdapter(spinnerAdapter);
        }



        // 檔案選擇按鈕
        Button documentButton = v.findViewById(R.id.documentButton);
        // Both picker buttons and the submit button route through this fragment's onClick.
        documentButton.setOnClickListener(this);

        Button photoButton = v.findViewById(R.id.photoButton);
        photoButton.setOnClickListener(this);

        // 附件列表
        tableContainer = v.findViewById(R.id.tableLayout);
        // Hidden until the first row is added; updateTableVisibility keeps this in step with the
        // row count.
        tableContainer.setVisibility(View.GONE);
        fileTable = v.findViewById(R.id.fileTable);

        // 送出按鈕
        submitButton = v.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id: document picker, camera, or submit.
        switch (v.getId()) {
            case R.id.documentButton:
                showPickerChooser();
                break;
            case R.id.photoButton:
                launchCamera();
                break;
            case R.id.submitButton:
                String type;
                String phone;
                String submitUrl;

                // Sets the positional meaning of type and phone that validateForm and
                // submitInBackground rely on. For create account these are the name and the phone.
                // For the other forms, type is accountType and phone is the CA number.
                switch (formType) {
                    case CREATE_ACCOUNT:
                        type = nameOrCaEdit.getText().toString();
                        phone = phoneEdit.getText().toString();
                        submitUrl = "https://www.broker.example/jsp/a/acSubmit.jsp";
                        break;
                    default:
                        // Saving happens before validation, so a rejected deposit or others submit
                        // still stores the account type, CA number and email.
                        saveFormPreferences();

                        if (FormType.DEPOSIT.equals(formType)) {
                            submitUrl = "https://www.broker.example/jsp/a/dwSubmit.jsp";
                        } else {
                            submitUrl = "https://www.broker.example/jsp/a/othersSubmit.jsp";
                        }

                        type = accountType;
                        phone = nameOrCaEdit.getText().toString();
                        break;
                }

                String email = emailEdit.getText().toString();

                // Examples: "createAccount", "deposit" or "others".
                String formTypeStr = formType.toString();

                // validateForm shows its own alert when it fails. A task is created and run only
                // when validation passes and checkNetwork returns true.
                if (validateForm(type, phone, email)) {

                    submitTask = new SubmitTask(this);
                    // submitInBackground reads url, type, phone and email from these by position,
                    // so the order here must match its indices.
                    String[] params = new String[]{submitUrl, type, phone, email, formTypeStr};

                    if (NetworkChecker.checkNetwork(getActivity(), Boolean.TRUE)) {
                        submitTask.execute(params);
                    }
                }
                break;
        }
    }

    @Override
    public Boolean submitInBackground(String ...environment){
        // Stays null unless the response parses as JSON with a boolean "result". onSubmitFinished
        // treats null the same as false.
        Boolean result = null;

        String url = environment[0];
        String type = environment[1];

        String phone = environment[2];
        String email = environment[3];

        try {
            // Order of calls on the uploader: connect, write the fields, write the file parts,
            // finishWrite, then readResponse.
            MultipartUploader httpExecutor = new MultipartUploader(url);
            httpExecutor.connect();

            // header
            if(FormType.CREATE_ACCOUNT.equals(formType)){
                httpExecutor.writeField("name", type);
                httpExecutor.writeField("phone", phone);
            }else{
                httpExecutor.writeField("accountType", type);
                httpExecutor.writeField("accountNo", phone);
            }

            httpExecutor.writeField("email", email);

            // add file
            httpExecutor.writeField("count", String.valueOf(attachments.size()));
            for (int i = 0; i < attachments.size(); i++) {
                Attachment a = attachments.get(i);
                if (getActivity() != null) {
                    ContentResolver resolver = getActivity().getBaseContext().getContentResolver();
                    httpExecutor.writeFileField("file", a.getName(), resolver, a.getUri());
                }
            }
            // Closes the request body; it must follow the last field and precede reading the
            // response.
            httpExecutor.finishWrite();

            // receive message
            String response = httpExecutor.readResponse();
            // The inner catch separates a bad response body from a transport failure. Both leave
            // result null.
            try {
                JSONObject jo = new JSONObject(response);
                result = jo.getBoolean("result");
                Log.d("APPDEBUG", "result : " + jo.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Non-cancelable, so the user cannot dismiss it; onSubmitFinished is what dismisses it.
     */
    @Override
    public void onSubmitStart(){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.doc_submitting));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing while the fragment is detached.
     */
    @Override
    public void onSubmitFinished(Boolean result) {
        if (getActivity() != null) {
            progressDialog.dismiss();

            submitButton.setEnabled(true);
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }

            // A null or false result shows the failure dialog. On success, the temp files,
            // attachment list, table rows and running total are all reset together so they stay
            // consistent.
            if (result != null && result) {
                builder.setTitle("").setMessage(getResources().getString(R.string.doc_successfulSubmitTitle));

                // Clear attachments and temporary files
                TempFiles.getInstance().clearTempFiles(getContext());
                attachments.clear();
                fileTable.removeAllViews();
                totalFileSize = 0;
                updateTableVisibility();
            } else {
                builder.setTitle(getResources().getString(R.string.doc_failSubmitTitle))
                        .setMessage(getResources().getString(R.string.doc_failSubmitContent));
            }
            builder.show();
        }
    }

    /**
     * commit writes synchronously. These keys are read back in onCreateView on the next inflation.
     */
    private void saveFormPreferences(){
        SharedPreferences.Editor preferencesEditor = appSharedPreferences.edit();

        preferencesEditor.putString("ACCOUNTTYPE", accountType);
        preferencesEditor.putString("CANUMBER", nameOrCaEdit.getText().toString());
        preferencesEditor.putString("EMAIL", emailEdit.getText().toString());

        preferencesEditor.commit();
    }

    /**
     * Visibility follows the table's row count, so every row addition or removal must be followed
     * by this call.
     */
    private void updateTableVisibility() {
        tableContainer.setVisibility(
                fileTable.getChildCount() > 0 ? View.VISIBLE : View.GONE
        );
    }

    /**
     * The size is added to the running total only when the file is accepted. Example: a total of
     * 9,000,000 plus a 1,500,000-byte file gives 10,500,000 ≥ 10,485,760, so an alert is shown,
     * false is returned and the total is unchanged. A provider that reports no size counts as 0.
     */
    private boolean checkFileSizeLimit(Uri uri) {
        long fileSize = getFileSize(uri);

        if (totalFileSize + fileSize < MAX_FILE_SIZE) {
            totalFileSize += fileSize;

            return true;
        } else {
            // 如果總檔案大小超過10MB，就跳出警告訊息
            if (getActivity() != null) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }

                builder.setTitle(getActivity().getResources().getString(R.string.doc_fileOverSizeTitle))
                        .setMessage(getActivity().getResources().getString(R.string.doc_fileOverSizeMsg))
                        .setIcon(R.drawable.ic_alert_icon)
                        .show();
            }

            return false;
        }
    }

    /**
     * Tapping a row opens the attachment in an app the user chooses.
     */
    private void bindOpenFileListener(TableRow row, final FileType fileType, final Uri uri) {
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent =
                        new Intent(Intent.ACTION_VIEW);

                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (fileType == FileType.PDF) {
                    viewIntent.setData(uri);
                } else {
                    viewIntent.setDataAndType(uri, "image/*");
                }

                // Grants read access on the URI so the chosen viewer can open the temp file behind
                // it.
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(viewIntent, getString(R.string.doc_viewFile)));
            }
        });
    }
    /**
     * Empty fails. Otherwise the text must match Android's Patterns.EMAIL_ADDRESS in full.
     */
    private void validateEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            emailValid = false;
        } else {
            emailValid = (Patterns.EMAIL_ADDRESS.matcher(target).matches());
        }
    }

    /**
     * Requires at least one attachment. Each one is rechecked with FileValidator at submit time,
     * stopping at the first invalid file.
     */
    private Boolean allFilesValid() {
        if (attachments.size() == 0)
        {
            return false;
        }

        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            FileValidator.Result result = FileValidator.validate(getContext(), attachment.getUri());

            if (!result.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only requires the text to be non-empty; no format is checked.
     */
    private void validateName(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            nameValid = false;
        } else {
            nameValid = true;
        }
    }

    /**
     * Only the create-account form requires a non-empty phone.
     */
    private void validatePhone(CharSequence target) {
        // Phone is not required in deposit/others form.
        if (!FormType.CREATE_ACCOUNT.equals(formType)) {
            phoneValid = true;
        } else if (TextUtils.isEmpty(target)) {
            phoneValid = false;
        } else {
            phoneValid = true;
        }
    }

    /**
     * All four checks run before the alert, so it can list every problem at once. Example: deposit
     * tab with an empty CA number and no files gives nameValid false and fileValid false, so the
     * alert lists the missing CA and the missing file, and the method returns false.
     */
    boolean validateForm(CharSequence type, CharSequence phone, CharSequence email) {
        // On the deposit and others forms the CA number, passed as phone, is the required one.
        validateName(FormType.CREATE_ACCOUNT.equals(formType) ? type : phone);
        validatePhone(phone);
        validateEmail(email);
        fileValid = allFilesValid();

        if (!nameValid || !phoneValid || !emailValid || !fileValid){
            showInvalidAlert();
        }
        return nameValid && phoneValid && emailValid && fileValid;
    }

    /**
     * Lets the user pick PDF or image; each choice opens the picker with its own request code,
     * which pickerListener uses to choose a handler.
     */
    private void showPickerChooser() {
        if (getActivity() == null || getActivity().getResources() == null) {
            return;
        }

        final CharSequence[] options = {
                getString(R.string.doc_pdf),
                getString(R.string.doc_image),
                getString(R.string.doc_cancel)
        };

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle(getActivity().getResources().getString(R.string.doc_selectFile));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped option is matched by its label text, compared against the same string
                // resources used to build the list.
                if (options[item].equals(getString(R.string.doc_pdf))) {
                    picker.openFilePicker(pdfRequestCode, FileChooserController.FileType.PDF);
                } else if(options[item].equals(getString(R.string.doc_image))) {
                    picker.openFilePicker(imageRequestCode, FileChooserController.FileType.IMAGE);
                } else if (options[item].equals(getString(R.string.doc_cancel))) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * Takes the text after the last dot. Example: "report.v2.pdf" gives "pdf", while "notes." and
     * "README" give null.
     */
    private String getFileExtension(String str) {
        if (str == null) return null;

        int point = str.lastIndexOf(".");

        if (point == -1) return null;

        String ext = str.substring(point + 1);

        return ext == null || ext.isEmpty() ? null : ext;
    }

    /**
     * Cuts at the last dot. Example: "report.v2.pdf" gives "report.v2"; a name without a dot is
     * returned unchanged.
     */
    private String removeFileExtension(String str) {
        if (str == null) return null;

        if (!str.contains(".")) return str;

        return str.substring(0, str.lastIndexOf("."));
    }

    /**
     * Starts from the base message and appends one paragraph per failed flag. The name line says
     * "no name" or "no CA number" depending on the form.
     */
    private void showInvalidAlert() {
        if (getActivity() != null) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }

            String msg =
                    getActivity().getResources().getString(R.string.doc_invalidAlertContent);
            if (!nameValid) {
                if(FormType.CREATE_ACCOUNT.equals(formType)){
                    msg += "\n\n" + getActivity().getResources().getString(R.string.doc_noName);
                }else{
                    msg += "\n\n" + getActivity().getResources().getString(R.string.doc_noCA);
                }
            }
            if (!phoneValid) {
                msg += "\n\n" + getActivity().getResources().getString(R.string.doc_noPhone);
            }
            if (!emailValid) {
                msg += "\n\n" + getActivity().getResources().getString(R.string.doc_noEmail);
            }
            if (!fileValid) {
                msg += "\n\n" + getActivity().getResources().getString(R.string.doc_noFile);
            }

            builder.setTitle(getActivity().getResources().getString(R.string.doc_invalidAlertTitle))
                    .setMessage(msg)
                    .setIcon(R.drawable.ic_alert_icon)
                    .show();
        }
    }

    /**
     * Inflates item_doc into a new row. The remove listener captures this row and URI, so removal
     * does not depend on the row's position in the table.
     */
    private TableRow addFileRow(String name, final Uri uri) {
        final TableRow row = new TableRow(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.item_doc, null);

        TextView nameTextView = view.findViewById(R.id.fileName);
        nameTextView.setText(name);

        ImageButton removeButton = view.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size is queried again at removal and subtracted from the running total, then
                // the matching attachment and its row are removed.
                long fileSize = getFileSize(uri);
                totalFileSize -= fileSize;

                // Remove the attachment that belongs to this row
                for (int i = attachments.size() - 1; i >= 0; i--) {
                    if (uri.equals(attachments.get(i).getUri())) {
                        attachments.remove(i);
                        break;
                    }
                }
                fileTable.removeView(row);

                updateTableVisibility();
            }
        });

        // The row goes into the table before its content view is attached; visibility is updated
        // afterwards.
        fileTable.addView(row);
        row.addView(view);
        updateTableVisibility();

        return row;
    }

    /**
     * The picker matches the request code and reports back through pickerListener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        picker.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Created in onCreateView; the result and permission forwarders call it without a null check,
     * so it must exist before either runs.
     */
    private FileChooserController picker;

    /**
     * These must stay compile-time constants because pickerListener uses them as case labels.
     */
    private final int photoRequestCode = 1;
    private final int imageRequestCode = 2;
    private final int pdfRequestCode = 3;

    /**
     * Routes each picker result to the handler for its request code. A cancelled pick does
     * nothing.
     */
    private final FileChooserController.Callback pickerListener =
            new FileChooserController.Callback() {
                @Override
                public void onResult(int requestCode, FileChooserController.Source source, Uri uri) {
                    switch (requestCode) {
                        case photoRequestCode:
                            handleCapturedPhoto(uri);
                            break;
                        case imageRequestCode:
                            handleImageResult(uri);
                            break;
                        case pdfRequestCode:
                            handlePdfResult(uri);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onCancel(int requestCode, FileChooserController.Source source) {

                }
            };

    /**
     * Decodes the camera output and rewrites it in place as JPEG. If ImageUtil still reports it
     * too large, the bitmap is scaled and recompressed, then written again. Writing goes through
     * uri.getPath(), so that path must be the file's location on disk.
     */
    private void handleCapturedPhoto(Uri uri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                    getActivity().getContentResolver(),
                    uri
            );
            saveBitmapToFile(bitmap, new File(uri.getPath()));

            // 拍的照片檔案太大？
            if (ImageUtil.isFileTooLarge(uri)) {
                bitmap = ImageUtil.scaleDownBitmap(bitmap);
                bitmap = ImageUtil.compressToJpeg(bitmap);
                saveBitmapToFile(bitmap, new File(uri.getPath()));
            }

            // The name comes from the last URI segment. Example: "…/photo12345678901.jpg" gives
            // begin after the slash and end 11 characters before the dot, which yields
            // "photo.jpg". The segment needs at least 11 characters before its dot.
            if (checkFileSizeLimit(uri)) {
                String imageUriStr = uri.toString();
                int begin = imageUriStr.lastIndexOf("/") + 1;

                // Drop the 11 characters before the extension; the name is shown as .jpg
                int end = imageUriStr.lastIndexOf(".") - 11;

                String photoName = imageUriStr.substring(begin, end) + ".jpg";

                Attachment attachment = new Attachment("photo", photoName, uri);
                attachments.add(attachment);

                TableRow row = addFileRow(photoName, uri);
                bindOpenFileListener(row, FileType.IMAGE, uri);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Takes the provider's display name, settles on an extension, and copies the file into an app
     * temp file. The size check and attachment then use the copy's URI. Example: "statement.PDF"
     * with MIME type application/pdf becomes "statement.pdf".
     */
    private void handlePdfResult(Uri uri) {
        String fileName = getFileName(uri);

        Log.d("APPDEBUG", "fileName : " + fileName);

        if (fileName == null) return;

        String ext = getMimeExtension(uri);

        // getMimeExtension(uri) may return null,
        // so we use getFileExtension() instead.
        if (ext == null) {
            ext = getFileExtension(fileName);
        }

        fileName = removeFileExtension(fileName);
        fileName += ("." + ext);

        // The temp file is named after the display name plus an underscore, so it can be
        // recognised in the temp directory.
        String prefix = fileName + "_";
        File internalFile;
        Uri internalUri;

        try {
            internalFile = TempFiles.getInstance().createTempFile(getContext(), prefix, ext, false);
            internalUri = TempFiles.getInstance().getUriForFile(getContext(), internalFile);
            copyUriToFile(uri, internalFile);

            // Size is measured on the copy, not on the source URI.
            if (checkFileSizeLimit(internalUri)) {
                Attachment attachment = new Attachment("pdf", fileName, internalUri);
                attachments.add(attachment);

                TableRow row = addFileRow(fileName, internalUri);
                bindOpenFileListener(row, FileType.PDF, internalUri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-encodes the chosen image through a Bitmap into an app temp file. If the result is still
     * too large, it is scaled and recompressed, then size-checked and attached under its internal
     * URI.
     */
    private void handleImageResult(Uri uri) {
        String fileName = getFileName(uri);

        if (fileName == null) return;

        // Remove the original file extension if exists.
        String pureName = fileName.contains(".")?
                fileName.substring(0, fileName.lastIndexOf(".")) :
                fileName;

        // Without a MIME type the name takes jpg, the format saveBitmapToFile writes.
        String ext = getMimeExtension(uri);
        if (ext == null) ext = "jpg";
        String fullName = pureName + "." + ext;

        String prefix = fullName + "_";
        File internalFile;
        Uri internalUri;

        try {
            // The temp file's extension matches the one in fullName.
            internalFile = TempFiles.getInstance().createTempFile(getContext(), prefix, ext, false);
            internalUri = TempFiles.getInstance().getUriForFile(getContext(), internalFile);
            // Decoding happens after the temp file is created; an IOException here leaves that
            // file in place for the temp-file cleanup.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                    getActivity().getContentResolver(),
                    uri
            );
            saveBitmapToFile(bitmap, internalFile);

            // File too large?
            if (ImageUtil.isFileTooLarge(internalUri)) {
                bitmap = ImageUtil.scaleDownBitmap(bitmap);
                bitmap = ImageUtil.compressToJpeg(bitmap);
                saveBitmapToFile(bitmap, internalFile);
            }

            if (checkFileSizeLimit(internalUri)) {
                Attachment attachment = new Attachment("image", fullName, internalUri);
                attachments.add(attachment);

                TableRow row = addFileRow(fullName, internalUri);
                bindOpenFileListener(row, FileType.IMAGE, internalUri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the picker for a photo only when the device reports some camera; otherwise a message
     * dialog is shown instead.
     */
    private void launchCamera() {
        if (getContext() == null) return;

        if (!getContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY)) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.camera_not_found)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            picker.openCamera(photoRequestCode);
        }
    }

    /**
     * Cancels a running submit and asks the picker to delete its temp files.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (submitTask != null) {
            submitTask.cancel(true);
        }

        if (picker != null) {
            picker.clearTempFiles();
        }
    }

    /**
     * Forwarded because the picker's PermissionRequester was built around this fragment, so
     * permission results arrive here first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        picker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Get the file name from a uri
     *
     * @param uri, URI
     * @return File name
     * */
    public String getFileName(Uri uri) {
        String result = null;

        String stringUri = uri.toString();
        File myFile = new File(stringUri);
        Cursor cursor = null;

        // A failed query shows an alert with the exception's message and returns null; the cursor
        // is closed in either case.
        if(stringUri.startsWith("content://")) {
            try {
                cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1) {
                        result = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                new AlertDialog.Builder(getContext())
                                .setTitle(R.string.doc_cannotOpenFileMsg)
                                .setMessage(e.getLocalizedMessage())
                                .show();
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if(stringUri.startsWith("file://")) {
            result = myFile.getName();
        }

        return result;
    }

    /**
     * The size the content provider reports for the uri, 0 when it reports none.
     */
    private long getFileSize(Uri uri) {
        // Only the SIZE column is requested, and try-with-resources closes the cursor even when
        // the query throws.
        try (Cursor cursor = getActivity().getContentResolver().query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Maps the provider's MIME type to an extension, such as application/pdf to pdf. An unknown
     * type gives null, which both callers replace with a fallback.
     */
    public String getMimeExtension(Uri uri) {
        ContentResolver cr = getActivity().getContentResolver();
        return  MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(cr.getType(uri));
    }

    /**
     * Returns without writing when the fragment is detached, leaving dst as it was. A stream that
     * cannot be opened or fails part way throws, so the caller attaches nothing.
     */
    void copyUriToFile(Uri src, File dst) throws IOException {
        if(getActivity() == null) return;

        InputStream in = null;
        OutputStream out = null;

        try {
            ContentResolver resolver = getActivity().getBaseContext().getContentResolver();
            InputStream is = resolver.openInputStream(src);

            // openInputStream may return null; turning that into FileNotFoundException makes the
            // caller's IOException handler treat it as a failed copy.
            if (is == null) throw new FileNotFoundException(String.valueOf(src));

            in = new BufferedInputStream(is);

            // false truncates any earlier content of dst, so a reused file never keeps stale
            // trailing bytes.
            out = new BufferedOutputStream(new FileOutputStream(dst, false));

            byte[] buffer = new byte[1024];
            int read;

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        } finally {
            // Errors while closing are only logged, so they never replace an exception thrown by
            // the copy itself.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes the whole bitmap in memory as JPEG at quality 100, then streams the bytes into dst,
     * overwriting it. Does nothing when the fragment is detached.
     */
    void saveBitmapToFile(Bitmap bitmap, File dst) {
        if(getActivity() == null) return;

        InputStream in = null;
        OutputStream out = null;

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            InputStream is = new ByteArrayInputStream(os.toByteArray());

            in = new BufferedInputStream(is);

            out = new BufferedOutputStream(new FileOutputStream(dst, false));

            byte[] buffer = new byte[1024];
            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
