/*
 * Help screen that lists an email subscription switch and entries for customer support, product
 * guide and legal. The switch starts from the "basic" subscription state read from the users SDK
 * in onCreate, before the views exist. Toggling it sets that subscription's flag and sends an
 * update; a failed update shows the first error description from the response. Taps are matched to
 * entries by displayed text rather than position. The customer support entry is added only when
 * the SDK has a "tendSupport" page URL.
 */
package com.elmevel.tendsecure.fragment.AppSettingsUI;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.renriza.mobilesdk.EmailSubscription;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.renriza.mobilesdk.UsersManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.AppSettingsOptionsActivity;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.HelpOptionsListAdapter;
import com.elmevel.tendsecure.model.AppSettingsModel;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends AppSettingsBaseFragment implements AdapterView.OnItemClickListener,
        UsersManager.EmailSubscriptionUpdateListener {
    private static final String TAG = "HelpFragment";
    /**
     * Name of the subscription entry that this screen reads and updates.
     */
    public static final String SUBSCRIPTION_BASIC = "basic";
    private HelpOptionsListAdapter mAdapter;
    /**
     * Only the switch's starting state. It stays false when the SDK, its list or a "basic" entry
     * is absent, and toggling the switch does not change it.
     */
    private boolean isSubscribed;

    @Override
    protected String getTitle() {
        return getString(R.string.help).toUpperCase();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEmailSubscription();
    }

    private void initEmailSubscription() {
        if (UsersManager.getInstance() == null) return;
        if (UsersManager.getInstance().getEmailSubscriptionList() == null) return;
        // If several entries are named "basic", the last one's state wins.
        for (EmailSubscription subscription : UsersManager.getInstance().getEmailSubscriptionList()) {
            if (subscription != null && SUBSCRIPTION_BASIC.equals(subscription.getName())) {
                isSubscribed = subscription.isSubscribed();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        intiViews(view);
        return view;
    }

    public void intiViews(View rootView) {
        ListView helpOptionsList = (ListView) rootView.findViewById(R.id.help_options_list);
        helpOptionsList.setOnItemClickListener(this);
        mAdapter = new HelpOptionsListAdapter(getActivity(), getHelpOptionsModelList());
        helpOptionsList.setAdapter(mAdapter);
    }

    private List<AppSettingsModel> getHelpOptionsModelList() {
        List<AppSettingsModel> modelList = new ArrayList<>();
        AppSettingsModel subscribeModel = new AppSettingsModel(
                getString(R.string.subscribe_text),
                AppSettingsModel.Type.SWITCH,
                isSubscribed,
                subscribeCheckChangeListener
        );
        modelList.add(subscribeModel);

        // Because this row is optional, the positions of the later rows can shift, which is why
        // onItemClick compares text.
        if (MobilePageUrlsManager.getInstance().getMobilePageUrl("tendSupport") != null) {
            modelList.add(new AppSettingsModel(
                    getString(R.string.customer_support_button_title),
                    AppSettingsModel.Type.ITEM
            ));
        }

        modelList.add(new AppSettingsModel(
                getString(R.string.product_guide),
                AppSettingsModel.Type.ITEM
        ));

        modelList.add(new AppSettingsModel(
                getString(R.string.legal),
                AppSettingsModel.Type.ITEM
        ));

        return modelList;
    }

    private CompoundButton.OnCheckedChangeListener subscribeCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            updateEmailSubscription(isChecked);
        }
    };

    /**
     * The parameter hides the field, which stays unchanged. Each matching entry is flagged and
     * sent in its own update request, with this fragment as the listener.
     */
    private void updateEmailSubscription(boolean isSubscribed) {
        LogUtils.println(TAG, "isSubscribed => " + isSubscribed);
        List<EmailSubscription> emailSubscriptionList = UsersManager.getInstance().getEmailSubscriptionList();
        if (emailSubscriptionList != null) {
            for (EmailSubscription subscription : emailSubscriptionList) {
                if (subscription != null && SUBSCRIPTION_BASIC.equals(subscription.getName())) {
                    subscription.setSubscribed(isSubscribed);
                    UsersManager.getInstance().updateCurrentUserEmailSubscription(subscription, this);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Null rows are logged and otherwise ignored.
        if (((AppSettingsModel) mAdapter.getItem(position) == null)) {
            Log.d(TAG, "AccountSettingsModel is null for position " + position);
            return;
        }
        // The subscription switch row matches none of these labels, so tapping it does nothing
        // here.
        if (isSendFeedback(position)) {
            handleFeedback();
        } else if (isProductSupport(position)) {
            handleProductSupport();
        } else if (isLegal(position)) {
            handleLegal();
        }
    }

    private boolean isProductSupport(int position) {
        return getString(R.string.product_guide).equals(((AppSettingsModel) mAdapter.getItem(position)).getText());
    }

    private boolean isSendFeedback(int position) {
        return getString(R.string.customer_support_button_title).equals(((AppSettingsModel) mAdapter.getItem(position)).getText());
    }

    private boolean isLegal(int position) {
        return getString(R.string.legal).equals(((AppSettingsModel) mAdapter.getItem(position)).getText());
    }

    private void handleProductSupport() {
        ((AppSettingsOptionsActivity) getActivity()).showFragment(6);
    }

    private void handleFeedback() {
        Intent intent = new Intent(getContext(),WebViewActivity.class);
        intent.putExtra("bundleKey", 4);
        startActivity(intent);
    }

    private void handleLegal() {
        ((AppSettingsOptionsActivity) getActivity()).showFragment(7);
    }

    @Override
    public void onEmailSubscriptionUpdateSucceeded() {
        LogUtils.println(TAG, "subscription updated successfully");
    }

    @Override
    public void onEmailSubscriptionUpdateFailed(int errorCode, ErrorResponse response) {
        LogUtils.println(TAG, "subscription update failed");
        // Only the first error is shown, and there is no toast when the response carries no
        // errors.
        if (response != null && response.getErrors() != null && !response.getErrors().isEmpty()){
            Toast.makeText(getActivity(), response.getErrors().get(0).getDescription(),Toast.LENGTH_LONG).show();
        }
    }
}
