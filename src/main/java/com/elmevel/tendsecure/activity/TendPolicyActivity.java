/*
 * Shows one of three bundled legal texts (privacy policy, terms of service or biometric data
 * release) in a link-enabled text view. The text is chosen by which string resource appears inside
 * the launching intent's data string, and the title is set from the matching resource. Link clicks
 * in the text come back through the startActivity override, which can swap in a replacement intent
 * from the helper.
 */
package com.elmevel.tendsecure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.util.LinkifyHelper;
import com.elmevel.tendsecure.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TendPolicyActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "TendPolicyActivity";
    private TextView mTitleTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tend_policy_terms);
        initActionBar();
        // Must run after initActionBar, because setTitle writes to the title view that
        // initActionBar looks up.
        getPassedExtras();
    }

    public void initActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            Utils.setActionbarSettings(supportActionBar);
            View view = supportActionBar.getCustomView();

            mTitleTextView = view.findViewById(R.id.custom_action_bar_title);
            TextView mBackButtonTextView = view.findViewById(R.id.actionbar_back_arrow);
            mBackButtonTextView.setOnClickListener(this);
        }

    }

    /**
     * Tested in order: privacy policy, then terms, then biometric release; the first match wins.
     * With no data string or no match, the text view stays empty.
     */
    public void getPassedExtras() {
        if (this.getIntent().getDataString() != null) {
            if (this.getIntent().getDataString().contains(this.getResources().getString(R.string.privacy_policy))) {
                setTitle(getString(R.string.privacy_policy_web_title));
                readTextFile(R.raw.privacy);
            } else if (this.getIntent().getDataString().contains(this.getResources().getString(R.string.terms_of_services))) {
                setTitle(getString(R.string.terms_of_services_web_title));
                readTextFile(R.raw.terms_and_conditions);

            } else if (this.getIntent().getDataString().contains(this.getResources().getString(R.string.biometric_data_release))) {
                setTitle(getString(R.string.biometric_data_release));
                readTextFile(R.raw.biometric_data_release);
            }
        }
    }

    /**
     * This String overload is a separate method from the framework's setTitle, so a String
     * argument lands here. It changes only the custom action bar title and does nothing when there
     * is no action bar.
     */
    public void setTitle(String title) {
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    /**
     * Reads the raw resource line by line, rejoining the lines with newlines. It then uses the
     * whole text as a format string with the privacy policy string as its one argument and shows
     * the result as HTML with clickable links. Because of the format step, a literal percent sign
     * in a file must be written as %%.
     */
    public void readTextFile(int textRes) {
        TextView policyTextview = (TextView) findViewById(R.id.tend_policy_terms_text);
        if (null != policyTextview) {
            StringBuilder fileInfo = new StringBuilder("");

            InputStream is = getResources().openRawResource(textRes);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    fileInfo.append(line).append("\n");
                }

                String getText = String.format(fileInfo.toString(), getString(R.string.privacy_policy));

                policyTextview.setMovementMethod(LinkMovementMethod.getInstance());
                policyTextview.setText(Html.fromHtml(getText));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the reader in finally also closes the raw resource stream, including
                    // when reading fails.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.actionbar_back_arrow) {
            finish();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // When the helper returns an intent, that intent is launched instead; a null return lets
        // the original intent through unchanged.
        Intent tendIntent = LinkifyHelper.getNewIntentIfFromCustomScheme(this, intent);
        if (tendIntent != null) {
            super.startActivity(tendIntent);
        } else {
            super.startActivity(intent);
        }
    }
}
