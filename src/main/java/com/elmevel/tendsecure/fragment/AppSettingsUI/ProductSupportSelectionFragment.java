/*
 * Builds a list of device types that have support pages and opens WebViewActivity for the tapped
 * one. getProductSupportList asks the page-URL manager singleton for each device's support key and
 * adds a labelled row only when a URL comes back, so the list holds anywhere from zero to seven
 * rows. onItemClick maps the tapped row back to a device by comparing its label with the same
 * string resources, then passes a model name, not a URL, to the web view. For a tap to do
 * anything, the labels added by the list builder must match the ones checked in onItemClick.
 */
package com.elmevel.tendsecure.fragment.AppSettingsUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renriza.mobilesdk.MobilePageUrlsManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.ProductSupportListAdapter;
import com.elmevel.tendsecure.model.AppSettingsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment allowing the user to choose which Product Support online page to visit
 */
public class ProductSupportSelectionFragment extends AppSettingsBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Log tag for the null-item message in onItemClick.
     */
    private static final String TAG = "ProductSupportSelectionFragment";

    /**
     * Created in onViewCreated from the filtered list; click handling reads rows back from it by
     * position.
     */
    private ProductSupportListAdapter mAdapter;

    @Override
    protected String getTitle() {
        return getString(R.string.product_guide);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_support_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new ProductSupportListAdapter(getActivity(), getProductSupportList());
        ListView unitSelectionList = (ListView) view.findViewById(R.id.product_support_list);
        unitSelectionList.setOnItemClickListener(this);
        unitSelectionList.setAdapter(mAdapter);
    }

    /**
     * Each check calls getMobilePageUrl with a fixed key, and a null result leaves that device
     * out. Example: if only the second and fifth keys return URLs, the list has two rows, and
     * positions 0 and 1 hold those two labels in the order checked here.
     */
    private List<AppSettingsModel> getProductSupportList() {
        List<AppSettingsModel> productSupportList = new ArrayList<>();
        if (MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxIndoorProductSupport") != null) {
            productSupportList.add(new AppSettingsModel(getString(R.string.device_type_lynx_indoor), AppSettingsModel.Type.ITEM));
        }
        if (MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxIndoor2ProductSupport") != null) {
            productSupportList.add(new AppSettingsModel(getString(R.string.device_type_lynx_indoor2), AppSettingsModel.Type.ITEM));
        }
        if (MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxSolarProductSupport") != null) {
            productSupportList.add(new AppSettingsModel(getString(R.string.device_type_lynx_solar), AppSettingsModel.Type.ITEM));
        }
        if (MobilePageUrlsManager.getInstance().getMobilePageUrl("lynxProProductSupport") != null) {
            productSupportList.add(new AppSettingsModel(getString(R.string.device_type_lynx_pro), AppSettingsModel.Type.ITEM));
        }
        if (MobilePageUrlsManager.getInstance().getMobilePageUrl("stuartProductSupport") != null) {
            productSupportList.add(new AppSettingsModel(getString(R.string.device_type_stuart_cam), AppSettingsModel.Type.ITEM));
        }
        if (MobilePageUrlsManager.getInstance().getMobilePageUrl("minionProductSupport") != null) {
            productSupportList.add(new AppSettingsModel(getString(R.string.device_type_minion_cam), AppSettingsModel.Type.ITEM));
        }
        if (MobilePageUrlsManager.getInstance().getMobilePageUrl("flexiProductSupport") != null) {
            productSupportList.add(new AppSettingsModel(getString(R.string.device_type_flexi_cam), AppSettingsModel.Type.ITEM));
        }
        return productSupportList;
    }

    /**
     * Compares the row label at position with a string resource, case-sensitively; it expects a
     * non-null item, which onItemClick has already checked.
     */
    private boolean isSpecificItem(int position, int resTitle) {
        String title = getString(resTitle);
        AppSettingsModel item = (AppSettingsModel) mAdapter.getItem(position);
        return title.equals(item.getText());
    }

    /**
     * The intent carries no URL, only the fixed value 2 under bundleKey and the model name under
     * modelName.
     */
    private void openProductSupportPage(String modelName) {
        Intent webViewIntent = new Intent(getActivity(), WebViewActivity.class);
        webViewIntent.putExtra("bundleKey", 2);
        webViewIntent.putExtra("modelName", modelName);
        startActivity(webViewIntent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are matched by label rather than by position because positions shift whenever
        // devices are left out of the list.
        AppSettingsModel item = (AppSettingsModel) mAdapter.getItem(position);
        if (item == null) {
            Log.d(TAG, "AccountSettingsModel is null for position " + position);
            return;
        }
        // The order of these checks differs from the list order; with label matching, the first
        // resource whose text equals the row label decides the model name, and a label matching
        // none opens nothing.
        if (isSpecificItem(position, R.string.device_type_lynx_indoor)) {
            openProductSupportPage("LynxIndoor");
        } else if (isSpecificItem(position, R.string.device_type_lynx_indoor2)) {
            openProductSupportPage("LynxIndoor2");
        } else if (isSpecificItem(position, R.string.device_type_lynx_pro)) {
            openProductSupportPage("LynxPro");
        } else if (isSpecificItem(position, R.string.device_type_lynx_solar)) {
            openProductSupportPage("LynxSolar");
        } else if (isSpecificItem(position, R.string.device_type_stuart_cam)) {
            openProductSupportPage("StuartCam");
        } else if (isSpecificItem(position, R.string.device_type_minion_cam)) {
            openProductSupportPage("MinionCam");
        } else if (isSpecificItem(position, R.string.device_type_flexi_cam)) {
            openProductSupportPage("FlexiCam");
        }
    }
}
