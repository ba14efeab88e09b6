/*
 * Builds a list screen of highlight-reel options for one camera: a music choice, an exclude-people
 * switch, a generate button and a link to the highlights page. onCreate resolves the device from
 * the "deviceAlias" argument and starts async requests for background music, per-device UI
 * settings and highlight status. Their callbacks set musicSelected, excludePeople and
 * highlightStatus, then rebuild the rows through getHighlightOptionModels and push them into the
 * adapter. A music choice arriving as a PHMusicSelectionEvent, or a switch toggle, is written back
 * into the device's UI settings through UiSettingsManager. Generation checks the service status,
 * sends a Highlight request and re-fetches the status once it succeeds.
 */
package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.renriza.mobilesdk.BackgroundMusic;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.Highlight;
import com.renriza.mobilesdk.HighlightServiceStatus;
import com.renriza.mobilesdk.HighlightUiSettings;
import com.renriza.mobilesdk.HighlightsManager;
import com.renriza.mobilesdk.ServicesManager;
import com.renriza.mobilesdk.UiSettingsForDevice;
import com.renriza.mobilesdk.UiSettingsManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.activity.BaseFragmentActivity;
import com.elmevel.tendsecure.activity.PetHighlightGenerateActivity;
import com.elmevel.tendsecure.adapter.HighLightsOptionsAdapter;
import com.elmevel.tendsecure.events.PHMusicSelectionEvent;
import com.elmevel.tendsecure.fragment.MainPageUI.EventsFragment;
import com.elmevel.tendsecure.model.CameraSettingsModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements all five manager listener interfaces, so the fragment passes itself as the callback
 * for every request it starts.
 */
public class HighLightsFragment extends ListFragment implements HighlightsManager.BackgroundMusicListener, HighlightsManager.HighlightStatusListener, HighlightsManager.HighlightGenerationListener, UiSettingsManager.UiSettingsForDeviceRetrievalListener, UiSettingsManager.UiSettingsForDeviceUpdateListener {
    /**
     * Refilled in place by getHighlightOptionModels, so the adapter and getModelById work on this
     * same list object.
     */
    private ArrayList<CameraSettingsModel> optionModels = new ArrayList<>();
    private static final String ID_EXCLUDE_PEOPLE = "excludePeople";

    /**
     * Set from the music event or from stored UI settings; null makes the music row show the
     * "none" string.
     */
    private String musicSelected;
    private static final String ID_MUSIC_SELECTION = "musicSelection";
    private static final String ID_GENERATE_HIGHLIGHT = "generateHighlight";
    public static final String ID_GO_TO_HIGHLIGHTS = "goToHighlights";
    private static final String ID_GO_TO_FEEDBACK = "feedback";
    /**
     * Stays false until UI settings are retrieved; it drives both the switch position and whether
     * people are excluded from a request.
     */
    private boolean excludePeople;

    private Device deviceSelected;
    /**
     * Null until the first status retrieval; ALREADY_RUNNING or STARTED disables the generate row.
     */
    private HighlightsManager.HighlightStatus highlightStatus;
    /**
     * Public key, passed as a true boolean argument to EventsFragment when the highlights page is
     * opened.
     */
    public static final String HIGHLIGHTS_PAGE = "PetHighlightReel";

    private static final String HIGHLIGHTS = "highlights";

    @Subscribe
    public void onEvent(PHMusicSelectionEvent receivedEvent) {
        // Stores the new choice, then both persists it to UI settings and redraws the rows.
        musicSelected = receivedEvent.getSelectedMusic();
        updateMusicSelectionView();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be read first, because initAPIS needs deviceSelected to ask for settings
        // and status.
        getPassedArguments();
        initAPIS();
    }

    public void initAPIS() {
        //Init API calls
        HighlightsManager.getInstance().retrieveBackgroundMusic(this);
        // Settings and status requests need a device id; without a device only the music list is
        // requested.
        if(deviceSelected!=null) {
            String deviceId = deviceSelected.getDeviceId();
            UiSettingsManager.getInstance().retrieveUiSettingsForDevice(deviceId, this);
            HighlightsManager.getInstance().retrieveStatus(this);
        }
    }

    public void getPassedArguments() {
        Bundle arguments = getArguments();
        if(arguments!=null) {
            String deviceAlias = arguments.getString("deviceAlias");
            if(DevicesManager.getInstance()!=null) {
                deviceSelected = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root is a ListView; the header is added before the adapter is attached, the
        // order older ListView versions require.
        ListView v = (ListView) inflater.inflate(R.layout.fragment_highlights, container, false);
        addHeaderView(v);
        setAdapter(getHighlightOptionModels());
        return v;
    }

    public void addHeaderView(ListView listView) {
        if(listView!=null) {
           listView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.higlights_header, null));
        }
    }

    public void setAdapter(ArrayList<CameraSettingsModel> cameraSettingModels) {
        setListAdapter(new HighLightsOptionsAdapter(getActivity(), cameraSettingModels));
    }

    /**
     * Clears and refills the shared list on every call, so each refresh yields four rows in a
     * fixed order: music, exclude switch, generate, view highlights.
     */
    public ArrayList<CameraSettingsModel> getHighlightOptionModels() {
        optionModels.clear();
        CameraSettingsModel musicSelectionModel = new CameraSettingsModel(ID_MUSIC_SELECTION);
        musicSelectionModel.setHeadLine(getString(R.string.highlights_headline_music));
        // Only null falls back to the "none" text; an empty string is shown as it is.
        if(musicSelected==null) {
            musicSelectionModel.setDescription(getString(R.string.highlights_music_none));
        } else {
            musicSelectionModel.setDescription(musicSelected);
        }
        musicSelectionModel.setType("text");
        optionModels.add(musicSelectionModel);

        CameraSettingsModel excludePeopleCameraSettingsModel = new CameraSettingsModel(ID_EXCLUDE_PEOPLE);
        excludePeopleCameraSettingsModel.setHeadLine(getString(R.string.highlights_exclude_people));
        excludePeopleCameraSettingsModel.setType("switch");
        // Every toggle updates the field and immediately persists the new value to the device's UI
        // settings.
        excludePeopleCameraSettingsModel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                excludePeople = isChecked;
                updateExcludePeopleUiSettings(excludePeople);
            }
        });
        excludePeopleCameraSettingsModel.setDefaultSwitchPosition(excludePeople);
        optionModels.add(excludePeopleCameraSettingsModel);

        CameraSettingsModel generateHighlightModel = new CameraSettingsModel(ID_GENERATE_HIGHLIGHT);
        generateHighlightModel.setType("text_button");
        // While a reel is running, the row gets a description but no headline and no click
        // listener; otherwise it gets a headline and starts generation on click.
        if(isHighlightRunning()) {
            generateHighlightModel.setDescription(getString(R.string.pet_highlight_reel_generating));
            generateHighlightModel.setEnabled(false);
        }   else {
            generateHighlightModel.setEnabled(true);
            generateHighlightModel.setHeadLine(getString(R.string.highlights_generate));
            generateHighlightModel.setOnClickListener(view -> {
                generateHighlightReel();
            });
        }
        optionModels.add(generateHighlightModel);



        CameraSettingsModel goToHighlightsModel = new CameraSettingsModel(ID_GO_TO_HIGHLIGHTS);
        goToHighlightsModel.setHeadLine(getString(R.string.highlights_view));
        goToHighlightsModel.setType("button");
        goToHighlightsModel.setOnClickListener(view -> {
            viewHighlightsPage();
        });
        optionModels.add(goToHighlightsModel);


        return optionModels;
    }

    public boolean isHighlightRunning() {
        // A null status counts as not running.
        if(highlightStatus!=null && (highlightStatus == HighlightsManager.HighlightStatus.ALREADY_RUNNING || highlightStatus== HighlightsManager.HighlightStatus.STARTED )) {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs again each time the screen returns, while onDetach unregisters only once;
        // EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setTitle(getString(R.string.pet_highlight_reel_text));
        ((PetHighlightGenerateActivity)getActivity()).hideActionBar(false);
    }

    public void setTitle(String title) {
        ((PetHighlightGenerateActivity)getActivity()).setTitle(title);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // With a header added, the list's adapter wraps the options adapter and the header row's
        // item is null, so the null check skips taps on the header.
        CameraSettingsModel CameraSettingsItem = (CameraSettingsModel) l.getAdapter().getItem(position);
        if(CameraSettingsItem==null) {
            return;
        }
        String itemId = CameraSettingsItem.getId();
        // Only the music row is handled here; the switch and button rows act through listeners set
        // on their models.
        switch (itemId) {
            case ID_MUSIC_SELECTION:
                launchMusicSelectionActivity();
                break;

        }
    }

    public void HandleSendFeedback() {
        // Opens a mail chooser addressed to the feedback address resource, with subject and body
        // filled from string resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pet_highlight_reel_feedback));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.please_input_plain_test_str));
        emailIntent.setData(Uri.parse("mailto:" + getString(R.string.settings_send_feedback_email_address)));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_str)));
    }

    private CameraSettingsModel getModelById(String id) {
        // Linear search by id; returns null for a null id or when no row matches.
        if(id==null) return null;
        if(optionModels==null) return null;
        for(CameraSettingsModel model : optionModels) {
            if(id.equals(model.getId())) {
                return model;
            }
        }
        return null;
    }

    private void updateMusicSelectionView() {
        // Persists the choice first, then rebuilds the rows so the music row shows musicSelected.
        updateMusicSelection(musicSelected);
        ((HighLightsOptionsAdapter)getListAdapter()).updateHighlightOptions(getHighlightOptionModels());
    }

    private void viewHighlightsPage() {
        // Opens the events list filtered to highlights in the same container, replacing this
        // fragment.
        EventsFragment eventsFragment = new EventsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("filterModel", HIGHLIGHTS);
        bundle.putBoolean(HIGHLIGHTS_PAGE, true);
        eventsFragment.setArguments(bundle);
        BaseFragmentActivity.replaceFragment( R.id.container, getFragmentManager(), eventsFragment, "highlightViewHighlight");
    }

    private void launchMusicSelectionActivity() {
        MusicSelectionFragment fragment = new MusicSelectionFragment();
        Bundle bundle = new Bundle();
        // Passes the current choice, which may be null, so the selection screen can mark it.
        bundle.putString("musicSelected", musicSelected);
        fragment.setArguments(bundle);
        BaseFragmentActivity.replaceFragment( R.id.container, getFragmentManager(), fragment, "highlightMusicSelection");

    }

    private void generateHighlightReel() {
        //1. Check service is turned on
        //2. Call API for generating Highlight
        HighlightServiceStatus highlightServiceStatus = null;
        String deviceId = null;
        try {
            // A null device or null full service status throws here; the catch leaves
            // highlightServiceStatus null so the check below returns.
            deviceId = deviceSelected.getDeviceId();
            highlightServiceStatus = ServicesManager.getInstance().getServiceStatusFull(deviceId).getHighlightServiceStatus();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Also returns while a reel is STARTED or ALREADY_RUNNING, so a second tap cannot queue a
        // duplicate request.
        if (highlightServiceStatus == null || ((highlightStatus==HighlightsManager.HighlightStatus.STARTED) || (highlightStatus == HighlightsManager.HighlightStatus.ALREADY_RUNNING))) {
            return;
        }
        Highlight highlight = new Highlight();
        highlight.setDeviceId(deviceId);
        highlight.setBgMusic(musicSelected);
        // Dog and cat detections are always required; people are excluded only when the switch is
        // on.
        highlight.setRequiredDtections(new Highlight.Detection[]{Highlight.Detection.DOG_COUNT, Highlight.Detection.CAT_COUNT});
        if(excludePeople) {
            highlight.setExcludedDetections(new Highlight.Detection[]{Highlight.Detection.PEOPLE_COUNT});
        }
        highlight.setBaselineSpeedup(8);
        highlight.setSecondarySpeedup(3);
        // Source length is capped at 24 hours: a service maximum of 48 gives 24, a maximum of 6
        // stays 6.
        int maxSourceDuration = Math.min(highlightServiceStatus.getSourceDurationHoursMax(), 24);
        highlight.setSourceDurationHours(maxSourceDuration);
        highlight.setTargetDuraitonSec(30);
        // The fragment is the listener, and its success callback re-fetches the status so the
        // generate row turns disabled.
        HighlightsManager.getInstance().generateHighlights(highlight, this);
    }

    public void updateMusicSelection(String selectedMusic) {
        // Returns early unless there is a device and its UI settings are already cached, so
        // nothing is saved before retrieval completes.
        if(deviceSelected==null) {
            return;
        }
        String deviceId = deviceSelected.getDeviceId();

        //Check Ui settings
        if(UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId)== null) {
            return;
        }
        HighlightUiSettings uiSettings = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId).getHighlightUiSettings();
        if(uiSettings==null) {
            uiSettings = new HighlightUiSettings();
        }
        String musicName = selectedMusic;
        // A null or empty choice falls back to the first background music name: null with a list
        // of A and B stores A. musicSelected itself is not changed, so the row can still read
        // "none".
        if(selectedMusic==null || selectedMusic.isEmpty()) {
            List<BackgroundMusic> backgroundMusicList = HighlightsManager.getInstance().getBackgroundMusicList();
            if(backgroundMusicList!=null && !backgroundMusicList.isEmpty()) {
                musicName = backgroundMusicList.get(0).getName();
            }
        }
        uiSettings.setMusic(musicName);
        UiSettingsForDevice uiSettingsForDevice = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId);
        if(uiSettingsForDevice==null) {
            uiSettingsForDevice = new UiSettingsForDevice();
        }
        uiSettingsForDevice.setHighlightUiSettings(uiSettings);
        // The update callbacks are empty, so a failed save leaves the screen showing the new value
        // anyway.
        UiSettingsManager.getInstance().updateUiSettingsForDevice(deviceId, uiSettingsForDevice, this);
    }

    /**
     * Keeps "people" in the excluded list exactly when the switch is on; turning it on also drops
     * "people" from the required list so it is never in both. Excluded empty and required holding
     * people becomes excluded holding people and required empty.
     */
    private void updateExcludePeopleUiSettings(boolean isExcludePeople) {
        if(deviceSelected==null) {
            return;
        }
        String deviceId = deviceSelected.getDeviceId();

        //Check Ui settings
        if(UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId) == null) {
            return;
        }
        HighlightUiSettings highlightUiSettings = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId).getHighlightUiSettings();
        if(highlightUiSettings==null) {
            highlightUiSettings = new HighlightUiSettings();
        }
        List<String> excludedDetectionList = highlightUiSettings.getExcludedDetectionList();
        List<String> requiredDetectionList = highlightUiSettings.getRequiredDetectionList();
        if(excludedDetectionList==null) {
            // The new list is attached to the settings object so the additions below land in what
            // gets saved.
            excludedDetectionList = new ArrayList<>();
            highlightUiSettings.setExcludedDetectionList(excludedDetectionList);
        }
        if(isExcludePeople) {
            if (!excludedDetectionList.contains("people")) {
                excludedDetectionList.add("people");
            }
            // The required list is only edited in place and never created when absent.
            if(requiredDetectionList!=null) {
                if (requiredDetectionList.contains("people")) {
                    requiredDetectionList.remove("people");
                }
            }
        } else {
            if (excludedDetectionList.contains("people")) {
                excludedDetectionList.remove("people");
            }
        }

        UiSettingsForDevice uiSettingsForDevice = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId);
        if(uiSettingsForDevice==null) {
            uiSettingsForDevice = new UiSettingsForDevice();
        }
        uiSettingsForDevice.setHighlightUiSettings(highlightUiSettings);
        UiSettingsManager.getInstance().updateUiSettingsForDevice(deviceId, uiSettingsForDevice, this);
    }


    /**
     * Stored music wins; if highlight settings exist but hold no music, it returns without
     * redrawing; with no highlight settings at all, it falls back to the first background music
     * name. Any exception, including a missing adapter, is only printed.
     */
    private void refreshSelectedMusicSettings(String deviceId) {
        try {
            if(UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId)!= null) {
                HighlightUiSettings highlightUiSettings = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId).getHighlightUiSettings();
                if(highlightUiSettings!=null) {
                    musicSelected = highlightUiSettings.getMusic();
                    if(musicSelected == null) {
                        return;
                    }
                } else {
                    List<BackgroundMusic> backgroundMusicList = HighlightsManager.getInstance().getBackgroundMusicList();
                    if(backgroundMusicList!=null) {
                        if (!backgroundMusicList.isEmpty()) {
                            musicSelected = backgroundMusicList.get(0).getName();
                        }
                    }
                }


                ((HighLightsOptionsAdapter)getListAdapter()).updateHighlightOptions(getHighlightOptionModels());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A null excluded list counts as excluding people, as does a list containing "people"; without
     * highlight settings the field stays as it was, but the rows are still rebuilt.
     */
    private void refreshExcludePeopleSettings(String deviceId) {
        try {
            if(UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId)!= null) {
                HighlightUiSettings highlightUiSettings = UiSettingsManager.getInstance().getUiSettingsForDevice(deviceId).getHighlightUiSettings();
                if(highlightUiSettings!=null) {
                    List<String> excludedDetectionList = highlightUiSettings.getExcludedDetectionList();
                    if(excludedDetectionList==null) {
                        excludePeople = true;
                    } else {
                        if(excludedDetectionList.contains("people")) {
                            excludePeople = true;
                        } else {
                            excludePeople = false;
                        }
                    }
                }
                ((HighLightsOptionsAdapter)getListAdapter()).updateHighlightOptions(getHighlightOptionModels());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Failure callbacks here and below are empty, so failures change neither state nor screen.
     */
    @Override
    public void onBackgroundMusicRetrievalFailed(int errorCode, ErrorResponse errorResponse) {

    }

    @Override
    public void onBackgroundMusicRetrievalSucceeded() {
    }

    @Override
    public void onHighlightGenerationFailed(int i, ErrorResponse errorResponse) {
    }

    //Retrive status after highlight generation succeeded
    @Override
    public void onHighlightGenerationSucceeded(HighlightsManager.HighlightStatus highlightStatus) {
        // The success callback below stores the new status and redraws the generate row.
        HighlightsManager.getInstance().retrieveStatus(this);
    }

    @Override
    public void onHighlightStatusRetrievalFailed(int i, ErrorResponse errorResponse) {

    }

    @Override
    public void onHighlightStatusRetrievalSucceeded(HighlightsManager.HighlightStatus highlightStatus) {
        // The status is stored even when the fragment is detached, so the next rebuild still
        // reflects it.
        this.highlightStatus = highlightStatus;
        //Refresh UI, which reads string resources, only while attached
        if(getListAdapter() != null && isAdded()) {
            ((HighLightsOptionsAdapter) getListAdapter()).updateHighlightOptions(getHighlightOptionModels());
        }
    }

    //Callback for retrieval of highlight settings, and then update view
    @Override
    public void onUiSettingsForDeviceRetrievalSucceeded(String deviceId) {
        // Music first, then exclude-people; each rebuilds the rows, and the second rebuild carries
        // both values.
        refreshSelectedMusicSettings(deviceId);
        refreshExcludePeopleSettings(deviceId);
    }

    @Override
    public void onUiSettingsForDeviceUpdateSucceeded(String deviceId) {
    }

    @Override
    public void onUiSettingsForDeviceUpdateFailed(String deviceId, int i, ErrorResponse errorResponse) {

    }

    @Override
    public void onUiSettingsForDeviceRetrievalFailed(String deviceId, int i, ErrorResponse errorResponse) {

    }
}
