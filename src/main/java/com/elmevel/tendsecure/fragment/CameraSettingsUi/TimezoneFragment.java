package com.elmevel.tendsecure.fragment.CameraSettingsUi;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.adapter.CameraSettingsOptionAdapter;
import com.elmevel.tendsecure.listener.FragmentOnBackPressedListener;
import com.elmevel.tendsecure.model.CameraSettingOptionsModel;
import com.elmevel.tendsecure.util.DeviceUpdateUtil;
import com.elmevel.tendsecure.util.SharedPrefsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the zones from R.xml.timezones. Picking one saves the zone id to preferences, sends it to
 * the device when one was resolved, and finishes the host activity with RESULT_OK.
 */
public class TimezoneFragment extends Fragment implements FragmentOnBackPressedListener, AdapterView.OnItemClickListener {

    private static final String TAG = "TimezoneFragment";

    // Timezone xml attributes and tags
    private static final String XMLTAG_TIMEZONE = "timezone";

    // Hours to milliseconds
    private static final int HOURS_1 = 60 * 60000;

    // Map keys for display
    private static final String KEY_ID = "id";
    private static final String KEY_DISPLAYNAME = "name";
    private static final String KEY_GMT = "gmt";
    private static final String KEY_OFFSET = "offset";

    private Device mDevice;

    private ListView timezoneListView;

    public TimezoneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPassedArgument();
    }

    /**
     * deviceId takes precedence over deviceAlias. If both are absent, or the lookup finds nothing,
     * mDevice stays null and a choice is only saved locally.
     */
    public void getPassedArgument() {
        Bundle bundle = getArguments();
        if (bundle == null) return;

        String deviceId = bundle.getString("deviceId");
        String deviceAlias = bundle.getString("deviceAlias");

        if (deviceId != null) {
            mDevice = DevicesManager.getInstance().getDeviceById(deviceId);
        } else if (deviceAlias != null) {
            mDevice = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timezones, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        timezoneListView = (ListView) view.findViewById(R.id.timezone_list);
        timezoneListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        timezoneListView.setOnItemClickListener(this);
        // The footer is an empty View with no data object behind it.
        timezoneListView.addFooterView(new View(getActivity()), null, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here because getZones needs the activity's context and
        // timezoneListView has already been set in onCreateView.
        setAdapter();
    }

    public void setAdapter() {
        // Rows appear in the XML file's order; nothing is sorted on this path.
        CameraSettingsOptionAdapter adapter = new CameraSettingsOptionAdapter(getActivity(), getTimeZoneDisplayName(getZones(getActivity())), 2);
        timezoneListView.setAdapter(adapter);
    }

    /**
     * The literals "name" and "id" must match KEY_DISPLAYNAME and KEY_ID, the keys addItem writes.
     */
    public ArrayList<CameraSettingOptionsModel> getTimeZoneDisplayName(List<HashMap<String, Object>> list) {
        ArrayList<CameraSettingOptionsModel> settingsModelArrayList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String timeZoneDisplayName = (String) list.get(i).get("name");
            String zoneId = (String) list.get(i).get("id");
            CameraSettingOptionsModel settingOptionsModel = new CameraSettingOptionsModel();
            settingOptionsModel.setDisplayName(timeZoneDisplayName);
            settingOptionsModel.setZoneId(zoneId);
            settingsModelArrayList.add(settingOptionsModel);
        }
        return settingsModelArrayList;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        CameraSettingOptionsModel model = (CameraSettingOptionsModel) adapterView.getItemAtPosition(i);
        CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
        checkedTextView.setChecked(true);
        // The preference is written even when no device was resolved, and before the device update
        // and finish.
        SharedPrefsHelper.setTimeZoneId(getActivity(), model.getZoneId());

        if (this.mDevice != null) {
            DeviceUpdateUtil.SHARED_INSTANCE.setTimeZone(mDevice, model.getZoneId());
        }

        // Finishing the host activity delivers RESULT_OK to its caller; the fragment back stack is
        // not used on this path.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onBackPressed() {
        getFragmentManager().popBackStack();
    }

    /**
     * Construct a {@link SimpleAdapter} for the timezone select list.
     * <p>
     * Map contains {@link TimeZone}'s id, display name, display gmt offset and offset
     *
     * @param context         the context
     * @param tzIds           not used
     * @param sortedByName    return the adapter with the list sorted by display name; otherwise
     *                        sorted by gmt offset.
     * @param layoutId        the layout used for each row of the list
     * @return a SimpleAdapter containing all the time zones.
     */
    private static SimpleAdapter constructTimezoneAdapter(
            Context context, ArrayList<String> tzIds,
            boolean sortedByName, int layoutId) {
        final String[] from = new String[]{KEY_DISPLAYNAME, KEY_GMT};
        final int[] to = new int[]{android.R.id.text1, android.R.id.text2};
        // Offsets are Integer milliseconds, so sorting by KEY_OFFSET orders zones from west to
        // east. Ties keep file order because Collections.sort is stable.
        final String sortingKey = sortedByName ? KEY_DISPLAYNAME : KEY_OFFSET;
        final Comparator<HashMap<?, ?>> comparator = new MyComparator(sortingKey);
        final List<HashMap<String, Object>> sortedList = getZones(context);

        Collections.sort(sortedList, comparator);
        final SimpleAdapter tzAdapter = new SimpleAdapter(context, sortedList,
                layoutId, from, to);
        return tzAdapter;
    }

    /**
     * This method is used when an activity is being constructed to
     * ensure performance of the menu selection
     * <p>
     * Map contains {@link TimeZone}'s id, display name, display gmt offset and offset
     *
     * @param context         the context
     * @return a List<HashMap<String, Object>> containing all the time zones.
     */
    private static List<HashMap<String, Object>> getZones(Context context) {
        final List<HashMap<String, Object>> myData = new ArrayList<HashMap<String, Object>>();
        // One timestamp is shared by all zones, so every offset, including any daylight saving
        // shift, is taken at the same instant.
        final long date = Calendar.getInstance().getTimeInMillis();
        try {
            XmlResourceParser xrp = context.getResources().getXml(R.xml.timezones);
            // Skip to the root element's start tag; the next() below steps inside it so the loop
            // starts among its children.
            while (xrp.next() != XmlResourceParser.START_TAG) {
            }
            xrp.next();
            // Each pass moves to the next child START_TAG and ends after that child's END_TAG. The
            // loop stops when it meets the root's closing tag.
            while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                while (xrp.getEventType() != XmlResourceParser.START_TAG) {
                    if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
                        return myData;
                    }
                    xrp.next();
                }
                if (xrp.getName().equals(XMLTAG_TIMEZONE)) {
                   // The id is read from the first attribute by position, not by name, so
                   // attribute order in the XML matters. nextText() leaves the parser on the
                   // timezone END_TAG.
                   String id = xrp.getAttributeValue(0);
                   String displayName = xrp.nextText();
                    addItem(myData, id, displayName, date);
                }
                while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                    xrp.next();
                }
                xrp.next();
            }
            xrp.close();
        } catch (XmlPullParserException xppe) {
            Log.e(TAG, "Ill-formatted timezones.xml file");
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to read timezones.xml file");
        }

        return myData;
    }

    /**
     * Worked example: offset -18,000,000 ms gives hours 5 and min 300 % 60 = 0, producing
     * "GMT-05:00". Offset 19,800,000 ms gives "GMT+05:30".
     */
    private static void addItem(List<HashMap<String, Object>> myData, String id,
                                String displayName, long date) {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(KEY_ID, id);
        map.put(KEY_DISPLAYNAME, displayName);
        final TimeZone tz = TimeZone.getTimeZone(id);
        final int offset = tz.getOffset(date);
        // The sign is written separately and the absolute value is split into hours and minutes,
        // so the digits never carry a minus sign.
        final int p = Math.abs(offset);
        final StringBuilder name = new StringBuilder();
        name.append("GMT");

        if (offset < 0) {
            name.append('-');
        } else {
            name.append('+');
        }

        int hours = p / (HOURS_1);
        if (hours < 10) {
            name.append('0');
        }
        name.append(hours);
        name.append(':');

        int min = p / 60000;
        min %= 60;

        if (min < 10) {
            name.append('0');
        }
        name.append(min);

        map.put(KEY_GMT, name.toString());
        // The raw offset is stored as an Integer so KEY_OFFSET sorts numerically.
        map.put(KEY_OFFSET, offset);

        myData.add(map);
    }

    /**
     * Compares Timezone HashMaps using the key parameter passed into the
     * constructor
     */
    private static class MyComparator implements Comparator<HashMap<?, ?>> {

        /**
         * The key to sort the HashMaps by
         */
        private String mSortingKey;

        /**
         * time zone ids of customized time zones
         */
        private ArrayList<String> mPriorityZones;

        /**
         * Construct a comparator object, with the specified tz id's that take the first
         * priority in the list.
         */
        public MyComparator(String k, ArrayList<String> priorityTzids) {
            mSortingKey = k;
            mPriorityZones = priorityTzids;
        }

        /**
         * Constructs a comparator object with no priority
         *
         * @param k the key to sort the HashMaps by. should be present in the
         *          HashMaps in order for the {@link #compare(HashMap, HashMap)} to
         *          work properly.
         */
        public MyComparator(String k) {
            mSortingKey = k;
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public int compare(HashMap<?, ?> map1, HashMap<?, ?> map2) {
            Object value1 = map1.get(mSortingKey);
            Object value2 = map2.get(mSortingKey);
            Object id1 = map1.get(KEY_ID);
            Object id2 = map2.get(KEY_ID);

            // The map which has a null or non-comparable sorting value sorts last
            if (!isComparable(value1)) {
                if (isComparable(value2)) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (!isComparable(value2)) {
                return -1;
            }

            // Handle priority ordering
            if (mPriorityZones != null) {
                final int p1 = mPriorityZones.indexOf(id1);
                final int p2 = mPriorityZones.indexOf(id2);
                if (p1 >= 0) {
                    // id1 is in the priority list
                    if (p2 == -1 || p1 < p2) {
                        // id2 is not in the priority list or id1's priority is higher
                        return -1;
                    } else if (p1 == p2) {
                        // priority equals
                        return 0;
                    }
                } else if (p2 >= 0) {
                    // id2 is in the priority list whereas id1 is not
                    // id2 takes priority
                    return 1;
                }
                // none of the ids is in the priority
            }

            // Values under the sorting key must be mutually comparable (both String or both
            // Integer), or this unchecked cast throws ClassCastException.
            return ((Comparable<Object>) value1).compareTo(value2);
        }

        private boolean isComparable(Object aValue) {
            return (aValue != null) && (aValue instanceof Comparable<?>);
        }
    }

    /**
     * Uses the long daylight name while daylight time is in effect, otherwise the default name. An
     * offset suffix such as " (-05:00 GMT)" is added unless the name already starts with GMT or
     * UTC.
     */
    public String getTimeZoneDisplayName(String id){
        final long date = Calendar.getInstance().getTimeInMillis();

        TimeZone tz = TimeZone.getTimeZone(id);
        String displayName =
                tz.inDaylightTime(new Date()) ?
                        tz.getDisplayName(true, TimeZone.LONG, Locale.getDefault()) : tz.getDisplayName();

        // Append the GMT offset unless the display name already is a GMT/UTC name
        if(!displayName.startsWith("GMT") && !displayName.startsWith("UTC")){
            final int offset = tz.getOffset(date);
            final int p = Math.abs(offset);

            final StringBuilder name = new StringBuilder();

            if (offset < 0) {
                name.append('-');
            } else {
                name.append('+');
            }

            int hours = p / (HOURS_1);
            if (hours < 10) {
                name.append('0');
            }
            name.append(hours);
            name.append(':');

            int min = p / 60000;
            min %= 60;

            if (min < 10) {
                name.append('0');
            }

            name.append(min)
                    .append(" ")
                    .append("GMT");

            return displayName + " (" + name.toString() + ")";
        }

        return displayName;
    }
}
