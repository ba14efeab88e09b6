/*
 * A full-screen, untitled dialog that lets the user edit three host values: the login host, the
 * API host and the website host. onCreate reads the stored values from shared preferences before
 * onCreateView builds the layout, so each edit field opens showing its saved value. Any edit hides
 * the validation message. The done button trims the fields and stops at the first empty one with
 * that field's own error. If all three have text, it saves them, reinitialises
 * AuthenticationManager, refetches the mobile page URLs, shows a success toast and dismisses the
 * dialog.
 */
package com.elmevel.tendsecure.fragment.AuthenticationUI;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.elmevel.tendsecure.util.Utils;

public class ServerDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher {
    private TextView mValidationText;
    private EditText mServerEdit;
    private EditText mApiHostEdit;
    private EditText mWebsiteHostEdit;
    /**
     * These hold the stored values copied in onCreate. They only seed the edit fields and are not
     * updated as the user types, so updateServers reads the fields instead.
     */
    private String currentServer = "";
    private String mApiHost = "";
    private String mWebsiteHost = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        currentServer = SharedPrefsHelper.getLoginHost(activity);
        mApiHost = SharedPrefsHelper.getApiHost(activity);
        mWebsiteHost = SharedPrefsHelper.getWebsiteHost(activity);
        // setStyle takes effect only if it is called before the dialog is created, which is why it
        // sits in onCreate rather than onStart.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FULL_SCREEN_DIALOG);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window size is set here because the dialog window exists by onStart. getDialog
            // returns null when the fragment is not shown as a dialog, which the check covers.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_dialog, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        mValidationText = (TextView) view.findViewById(R.id.server_validation_text);

        mServerEdit = (EditText) view.findViewById(R.id.server_edit);
        mServerEdit.setText(currentServer);
        mServerEdit.setHint("server.host.example");
        // setText runs before the watcher is attached, so the initial fill does not trigger
        // afterTextChanged. The fragment itself watches all three fields.
        mServerEdit.addTextChangedListener(this);

        mApiHostEdit = (EditText) view.findViewById(R.id.api_host_edit);
        mApiHostEdit.setText(mApiHost);
        mApiHostEdit.setHint("web.host.example");
        mApiHostEdit.addTextChangedListener(this);

        mWebsiteHostEdit = (EditText) view.findViewById(R.id.website_host_edit);
        mWebsiteHostEdit.setText(mWebsiteHost);
        mWebsiteHostEdit.setHint("web.host.example");
        mWebsiteHostEdit.addTextChangedListener(this);

        view.findViewById(R.id.server_done_btn).setOnClickListener(this);
    }

    public void showValidation(int stringId) {
        mValidationText.setText(getString(stringId));
        mValidationText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.server_done_btn) {
            updateServers();
        }
    }

    private void updateServers() {
        String host = mServerEdit.getText().toString().trim();
        // The checks run in the order login, API, website, and only the first empty field's error
        // is shown. For example, a login field holding "  " trims to "" and shows
        // error_login_server_empty, and nothing is saved.
        if (Utils.isEmpty(host)) {
            showValidation(R.string.error_login_server_empty);
            return;
        }
        String apiHost = mApiHostEdit.getText().toString().trim();
        if (Utils.isEmpty(apiHost)) {
            showValidation(R.string.error_api_server_empty);
            return;
        }
        String websiteHost = mWebsiteHostEdit.getText().toString().trim();
        if (Utils.isEmpty(websiteHost)) {
            showValidation(R.string.error_website_server_empty);
            return;
        }
        FragmentActivity activity = getActivity();
        // Nothing is written until all three trimmed values are non-empty.
        SharedPrefsHelper.setLoginHost(activity, host);
        SharedPrefsHelper.setApiHost(activity, apiHost);
        SharedPrefsHelper.setWebsiteHost(activity, websiteHost);

        // These calls come after the three writes, so anything they read from preferences already
        // sees the new hosts.
        AuthenticationManager.init();
        MobilePageUrlsManager.getInstance().retrieveMobilePageUrls(null);

        Toast.makeText(getActivity(), R.string.success_server_changed, Toast.LENGTH_SHORT).show();
        dismissDialog();

    }

    public void dismissDialog() {
        // The dialog is found by the tag "serverDialogFragment" rather than dismissed directly. If
        // it was shown under any other tag, f is null and the dialog stays open.
        DialogFragment f = (DialogFragment) getFragmentManager().findFragmentByTag("serverDialogFragment");
        if (f != null) {
            f.dismiss();

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change in any of the three fields clears the message shown by showValidation.
        mValidationText.setVisibility(View.GONE);
    }

}
