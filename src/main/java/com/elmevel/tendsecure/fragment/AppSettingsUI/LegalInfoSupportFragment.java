/*
 * Shows a fixed list of three legal-information entries and opens WebViewActivity on the matching
 * web page when one is tapped. onViewCreated builds the list from string resources and hands it to
 * the adapter kept in mAdapter. onItemClick later reads the tapped item back from that adapter and
 * identifies it by comparing its text with the same resources. The labels used to build the list
 * and the ones used to match a tap must therefore stay identical.
 */
package com.elmevel.tendsecure.fragment.AppSettingsUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.WebViewActivity;
import com.elmevel.tendsecure.adapter.LegalInfoListAdapter;
import com.elmevel.tendsecure.model.AppSettingsModel;

import java.util.ArrayList;
import java.util.List;

public class LegalInfoSupportFragment extends AppSettingsBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onViewCreated and read by onItemClick and isPositionAtTitle, so clicks are expected
     * only after the view exists.
     */
    private LegalInfoListAdapter mAdapter;

    @Override
    protected String getTitle() {
        return getString(R.string.legal_info);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legal_info_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new LegalInfoListAdapter(getActivity(), getLegalInfoList());
        ListView unitSelectionList = (ListView) view.findViewById(R.id.legal_info_list);
        unitSelectionList.setOnItemClickListener(this);
        unitSelectionList.setAdapter(mAdapter);
    }

    /**
     * The order here sets the on-screen order; every entry is an ITEM row labelled by a string
     * resource that onItemClick matches again.
     */
    private List<AppSettingsModel> getLegalInfoList() {
        List<AppSettingsModel> legalInfoList = new ArrayList<>();
        legalInfoList.add(new AppSettingsModel(getString(R.string.privacy_policy_web_title), AppSettingsModel.Type.ITEM));
        legalInfoList.add(new AppSettingsModel(getString(R.string.terms_of_services_web_title), AppSettingsModel.Type.ITEM));
        legalInfoList.add(new AppSettingsModel(getString(R.string.open_source_software_web_title), AppSettingsModel.Type.ITEM));
        return legalInfoList;
    }

    /**
     * True when the adapter row at position carries exactly the text of the given string resource;
     * equals is case-sensitive, and the item must be non-null, which onItemClick checks first.
     */
    private boolean isPositionAtTitle(int position, int resTitle) {
        String title = getString(resTitle);
        AppSettingsModel item = (AppSettingsModel) mAdapter.getItem(position);
        return title.equals(item.getText());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppSettingsModel item = (AppSettingsModel) mAdapter.getItem(position);
        if (item == null) {
            return;
        }
        // Both stay null when the tapped text matches none of the three titles, and then no
        // activity is started.
        String urlString = null;
        String title = null;
        if (isPositionAtTitle(position, R.string.privacy_policy_web_title)) {
            urlString = "https://www.company.example/pages/privacy-policy";
            title = getString(R.string.privacy_policy_web_title);
        } else if (isPositionAtTitle(position, R.string.terms_of_services_web_title)) {
            urlString = "https://www.company.example/pages/terms-and-conditions";
            title = getString(R.string.terms_of_services_web_title);
        } else if (isPositionAtTitle(position, R.string.open_source_software_web_title)) {
            urlString = "https://www.company.example/pages/open-source-software";
            title = getString(R.string.open_source_software_web_title);
        }
        if (urlString != null) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            // The web view receives the fixed value 7 under bundleKey, the page address under
            // legalInfoUrlString and, when non-empty, the page title.
            intent.putExtra("bundleKey", 7);
            intent.putExtra("legalInfoUrlString", urlString);
            if ((title != null) && (!title.isEmpty())) {
                intent.putExtra("title", title);
            }
            startActivity(intent);
        }
    }
}
