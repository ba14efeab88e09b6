/*
 * Routes commands that arrive over the connection to the device, contact, audio, video and
 * authentication managers, and passes one kind of binary payload on to the contact manager. The
 * constructor registers the instance as the ConnectionManager command listener, so commands only
 * reach it after construction. parseCmdData compares cmd with fixed names, and each branch reads
 * its arguments from the tokenizer in a fixed order. Exceptions are caught and printed, so a
 * malformed command is dropped and never reaches the caller. A separate set of twelve flags holds
 * life-cycle states that setLifeCycle updates.
 */
package com.renriza.im;

import android.os.Bundle;

import com.sysalor.cxs.util.ByteBuffer;
import com.renriza.mobilesdk.ActivityLogHelper;
import com.renriza.mobilesdk.AudioConnectionManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceInfo;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.Sharing;
import com.renriza.mobilesdk.VideoConnectionManager;

import java.util.StringTokenizer;

public class CommandHandler implements CommandListener{
    /**
     * Indexed by life-cycle number; the constructor sizes it to 12 and sets every entry to true,
     * and setLifeCycle checks indices against its length.
     */
    private boolean[] lifeCycleStates = null;
    /**
     * Milliseconds of the most recent setLifeCycle call that passed installed as true; it stays 0
     * until that happens.
     */
    private long lastLifeCycleActivatedTime = 0;

    public CommandHandler(){
        lifeCycleStates = new boolean[12];
        for(int i=0; i<12; i++)
            lifeCycleStates[i] = true;

        // If the ConnectionManager singleton does not exist yet, the flags are still set up but
        // this instance is not registered as the listener.
        if(ConnectionManager.getInstance() == null)
            return;

        ConnectionManager.getInstance().setCommandListener(this);
    }

    @Override
    public void parseCmdData(String cmd, String devId, StringTokenizer tokenizer, String cmdText) {
        try{
            LogUtils.println("CMD <- "+cmdText);

            // Status command: an empty argument list returns early, and a first token that does
            // not parse as an int leaves the status at 1.
            if(cmd.equals("status")){
                if(!tokenizer.hasMoreTokens())
                    return;
                int status = 1;
                try {
                    status = Integer.parseInt(tokenizer.nextToken().trim());
                } catch (Exception e) { }

                // The sender's devId is the alias to update; the cast to DeviceInfo means another
                // Device subtype would throw, and the outer catch would drop the command.
                DeviceInfo device = (DeviceInfo) DevicesManager.getInstance().getOriginalDeviceByAlias(devId);
                if (device != null) {
                    device.setStatus(status);
                    ContactManager.getInstance().handleDeviceStatus(devId);
                }
            }
            else if(cmd.equals("videomid")){
                // Needs four tokens in order: mid, media URL, accept flag and the alias of the
                // handled device; a missing token throws and is caught below.
                try{
                    String mid = tokenizer.nextToken().trim();
                    String sipURL = tokenizer.nextToken().trim();
                    String acceptAVReceive = tokenizer.nextToken().trim();
                    String handleDevId = tokenizer.nextToken().trim();

                    if(sipURL.startsWith("rtp://"))
                        sipURL = sipURL.substring(6);

                    VideoConnectionManager videoConnectionManager = VideoConnectionManager.getVideoManagerByDevice(DevicesManager.getInstance().getDeviceByAlias(handleDevId));

                    if(videoConnectionManager == null)
                        return;

                    videoConnectionManager.handleAVMid(mid, sipURL);

                    // Only the exact token "accept-video-receive" logs the "av"="RC" entry with
                    // the current time and then starts receiving; any other value only records the
                    // mid and URL.
                    if(acceptAVReceive.equals("accept-video-receive")){
                        Bundle desc = new Bundle();
                        desc.putString("av", "RC");
                        ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), desc);

                        videoConnectionManager.handleAcceptAVReceive();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            else if(cmd.equals("chatmid")) {
                try{
                    String mid = tokenizer.nextToken().trim();
                    String sipURL = tokenizer.nextToken().trim();
                    String acceptAVReceive = tokenizer.nextToken().trim();
                    String handleDevId = tokenizer.nextToken().trim();

                    if(sipURL.startsWith("rtp://"))
                        sipURL = sipURL.substring(6);

                    // Unlike the video branch, the audio manager is found by the device id of the
                    // device that has the given alias, not by the device object.
                    AudioConnectionManager audioConnectionManager = AudioConnectionManager.getAudioConnectionManagerByDeviceId(
                            DevicesManager.getInstance().getDeviceByAlias(handleDevId).getDeviceId());

                    if(audioConnectionManager == null)
                        return;

                    audioConnectionManager.handleAVMid(mid, sipURL);

                    // Same pattern as video, but it matches "accept-audio-receive" and logs under
                    // the key "aa".
                    if(acceptAVReceive.equals("accept-audio-receive")){
                        Bundle desc = new Bundle();
                        desc.putString("aa", "RC");
                        ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), desc);

                        audioConnectionManager.handleAcceptAVReceive();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            else if(cmd.equals("kick-out")) {
                // The server-sent kick-out logs the user out with reason KICK_OUT, passing no
                // callback.
                if(AuthenticationManager.getInstance() != null)
                    AuthenticationManager.getInstance().logout(null, AuthenticationManager.LogoutReason.KICK_OUT);
            }
            else if (cmd.equals("device-info") || cmd.equals("spydonk-device-info")){
                // One token carries the whole device-info text; the boolean tells ContactManager
                // whether the command came as the spydonk-device-info variant.
                String deviceInfoStr = tokenizer.nextToken().trim();

                if(ContactManager.getInstance() != null) {
                    ContactManager.getInstance().updateDeviceInfo(devId, deviceInfoStr, cmd.equals("spydonk-device-info"));
                    LogUtils.println("=========== VideoDeviceInfo parsed!");
                }
            }
            else if(cmd.equals("news")){
                // news commands are ignored
            }
            else if(cmd.equals("share-list")){
                // The token holds newline-separated lines, each a parent alias followed by
                // comma-separated shared aliases. For example, "A1,B2,C3" adds B2 and C3 to A1's
                // share list. A blank line or an unknown parent alias is skipped.
                String shareListText = tokenizer.nextToken();
                StringTokenizer lineTokenizer = new StringTokenizer(shareListText, "\n");
                while(lineTokenizer.hasMoreTokens()) {
                    String line = lineTokenizer.nextToken().trim();
                    StringTokenizer commaTokenizer = new StringTokenizer(line, ",");
                    if(commaTokenizer.hasMoreTokens()) {
                        String deviceAlias = commaTokenizer.nextToken().trim();
                        Device parentDevice = DevicesManager.getInstance().getOriginalDeviceByAlias(deviceAlias);
                        if (parentDevice != null) {
                            Sharing sharing = parentDevice.getSettings().getSharing();
                            // A device with no Sharing yet gets a new one stored in its settings
                            // before aliases are added, so later lines for the same parent add to
                            // the same object.
                            if (sharing == null) {
                                sharing = new Sharing();
                                parentDevice.getSettings().setSharing(sharing);
                            }
                            while (commaTokenizer.hasMoreTokens()) {
                                String sharedDeviceAlias = commaTokenizer.nextToken().trim();
                                sharing.addToShareList(sharedDeviceAlias);
                            }
                            // The logged list is read back through getDeviceByAlias, not through
                            // the local sharing variable.
                            LogUtils.println("share list is parsed! ----- alias=" + deviceAlias + " ----- share list: " + DevicesManager.getInstance().getDeviceByAlias(deviceAlias).getSettings().getSharing().getShareList());
                        }
                    }
                }
            }
            else if(cmd.equals("dvr-trial-success")){
                if(ContactManager.getInstance() != null) {
                    ContactManager.getInstance().handleDvrTrialSuccess(devId);
                }
            }
            else if(cmd.equals("add-device")){

                try {
                    // Tokens are the added alias, an integer status and a display name; a missing
                    // token or a non-numeric status ends in the catch below and adds nothing.
                    final String addedDeviceAlias = tokenizer.nextToken();
                    int status = Integer.parseInt(tokenizer.nextToken());
                    String deviceName = tokenizer.nextToken();

                    // Needs a non-empty sender id, a non-empty added alias and an existing
                    // DevicesManager; otherwise the command is silently ignored.
                    if (devId != null && !devId.isEmpty() && addedDeviceAlias != null && !addedDeviceAlias.isEmpty() && DevicesManager.getInstance() != null) {

                        DevicesManager devicesManager = DevicesManager.getInstance();

                        // A device already known by this alias is reused and its alias, name and
                        // status are overwritten; otherwise a new DeviceInfo is built.
                        DeviceInfo addedDevice = (DeviceInfo) devicesManager.getOriginalDeviceByAlias(addedDeviceAlias);
                        if(addedDevice == null) {
                            addedDevice = new DeviceInfo();
                        }

                        addedDevice.setDeviceAlias(addedDeviceAlias);
                        addedDevice.getSettings().setDisplayName(deviceName);
                        addedDevice.setStatus(status);

                        devicesManager.addDevice(addedDevice);

                        // If the device already has an id, only that device is refreshed;
                        // otherwise the whole device list is fetched again. Both paths call
                        // onDeviceAdded on success and on failure.
                        String addedDeviceId = addedDevice.getDeviceId();
                        if(addedDeviceId != null && !addedDeviceId.isEmpty()){

                            devicesManager.retrieveDeviceInfoById(addedDeviceId, new DevicesManager.DeviceUpdateListener() {
                                @Override
                                public void onDeviceUpdated(String deviceAlias) {

                                    // The listener is looked up when the callback runs, so a
                                    // listener set or cleared after the command arrived is the one
                                    // used.
                                    DevicesManager.DeviceListChangeListener listener = DevicesManager.getInstance().getDeviceListChangeListener();
                                    if(listener != null)
                                        listener.onDeviceAdded(addedDeviceAlias);
                                }

                                @Override
                                public void onDeviceUpdateFailed(int responseStatusCode, ErrorResponse errorResponse) {
                                    // the device itself was added, so the failure is not reported
                                    DevicesManager.DeviceListChangeListener listener = DevicesManager.getInstance().getDeviceListChangeListener();
                                    if(listener != null)
                                        listener.onDeviceAdded(addedDeviceAlias);
                                }
                            });

                        }
                        else
                            devicesManager.retrieveDeviceList(null, new DevicesManager.DeviceListListener() {
                                @Override
                                public void onDeviceListRetrievalSucceeded() {

                                    // Same notification as the single-device path, made after the
                                    // list request has finished.
                                    DevicesManager.DeviceListChangeListener listener = DevicesManager.getInstance().getDeviceListChangeListener();
                                    if(listener != null)
                                        listener.onDeviceAdded(addedDeviceAlias);
                                }

                                @Override
                                public void onDeviceListRetrievalFailed(int responseStatusCode, ErrorResponse errorResponse) {
                                    // the device itself was added, so the failure is not reported
                                    DevicesManager.DeviceListChangeListener listener = DevicesManager.getInstance().getDeviceListChangeListener();
                                    if(listener != null)
                                        listener.onDeviceAdded(addedDeviceAlias);
                                }
                            });
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if(cmd.equals("rem-device")){
                // Removes the device by alias and then notifies the listener; without a
                // DevicesManager neither step runs.
                String removedDeviceAlias = tokenizer.nextToken();

                if(DevicesManager.getInstance() != null) {
                    DevicesManager.getInstance().removeDevice(removedDeviceAlias);

                    DevicesManager.DeviceListChangeListener listener = DevicesManager.getInstance().getDeviceListChangeListener();
                    if(listener != null)
                        listener.onDeviceRemoved(removedDeviceAlias);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void parseBinaryData(ByteBuffer buf) {
        // Only a buffer of at least three bytes whose first two bytes are 0x16 and 0x01 is passed
        // on, whole and including those two bytes; anything else is ignored.
        byte[] b = buf.getBuffer();
        if(b.length > 2 && b[0] == 0x16 && b[1] == 0x01){
            if(ContactManager.getInstance() != null)
                ContactManager.getInstance().setMotionImageBuffer(buf);
        }
    }

    /**
     * Indices outside 0 to 11, such as -1 or 12, are ignored. Only a call with installed true
     * updates lastLifeCycleActivatedTime.
     */
    public void setLifeCycle(boolean installed, int lifeCycleNum){
        if(lifeCycleNum < 0 || lifeCycleNum >= lifeCycleStates.length)
            return;

        lifeCycleStates[lifeCycleNum] = installed;

        if(installed)
            lastLifeCycleActivatedTime = System.currentTimeMillis();
    }
}
