/*
 * Keeps string data and an optional Bundle in memory under random UUID keys. register stores an
 * entry and returns its id, getToken(id) and getBundle(id) read it back, and remove drops it. The
 * no-argument getters do not read entries; they only return new random ids.
 */
package com.renriza.mobilesdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.UUID;

class PendingStateStore {

    private HashMap<String, StoredEntry> entries;

    PendingStateStore(){
        entries = new HashMap<>();
    }

    static String generateRequestId(){
        return UUID.randomUUID().toString();
    }

    /**
     * The manager getters below return a fresh id each call: the value is only the key a request
     * is registered and answered under, so concurrent requests must not share it.
     */
    String getToken(){
        return generateRequestId();
    }

    String getAccessToken(){
        return generateRequestId();
    }

    String getAccessKey(){
        return generateRequestId();
    }

    String getSessionId(){
        return generateRequestId();
    }

    static String getRequestName(){
        return generateRequestId();
    }

    String getToken(String id){
        // An unknown id gives null, which looks the same as a registered entry whose data is null.
        if(entries.containsKey(id)){
            return entries.get(id).getData();
        }
        return null;
    }

    Bundle getBundle(String id){
        if(entries.containsKey(id)){
            return entries.get(id).getExtras();
        }
        return null;
    }

    String register(String data, Bundle extra){
        // Every call makes a new id, so registering the same data twice creates two separate
        // entries.
        String newId = UUID.randomUUID().toString();
        StoredEntry newEntry = new StoredEntry(data);
        newEntry.setExtras(extra);
        entries.put(newId, newEntry);
        return newId;
    }

    void remove(String id){
        entries.remove(id);
    }

    /**
     * Holds one stored value. The extras are set after construction through setExtras, which is
     * why register uses the one-argument constructor.
     */
    private class StoredEntry {

        String data;
        Bundle extras;

        StoredEntry(String data){
            this(data, null);
        }

        StoredEntry(String data, Bundle extra){
            this.data = data;
            this.extras = extra;
        }

        private String getData(){
            return data;
        }

        private void setExtras(Bundle extra){
            this.extras = extra;
        }

        private Bundle getExtras(){
            return extras;
        }
    }
}
