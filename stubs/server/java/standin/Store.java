/*
 * Stand-in state shared by the stand-in servers (cloud REST, login/command hub, cameras): the
 * accounts, sessions and cameras that the real services would hold, kept in memory.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Store {

    public static class Account {
        public final String id;
        public final String username;
        public volatile String password;
        public volatile String email;
        public final String alias;

        Account(String id, String username, String password, String email, String alias) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.email = email;
            this.alias = alias;
        }
    }

    public static class Device {
        public final String id;
        public final String alias;
        public volatile String name;
        public volatile String model;
        public volatile String ownerId;
        public volatile boolean online = true;
        /** Account ids this camera is shared with (direct access grants), mapped to their role id. */
        public final Map<String, String> sharedWith = new ConcurrentHashMap<>();

        Device(String id, String alias, String name, String model, String ownerId) {
            this.id = id;
            this.alias = alias;
            this.name = name;
            this.model = model;
            this.ownerId = ownerId;
        }
    }

    private static final AtomicLong ids = new AtomicLong(1000);

    private final Map<String, Account> accountsByName = new ConcurrentHashMap<>();
    private final Map<String, Device> devicesById = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static String nextId() {
        return Long.toString(ids.incrementAndGet());
    }

    /** Null when the user name or the e-mail is taken. */
    public synchronized Account createAccount(String username, String password, String email) {
        for (Account a : accountsByName.values()) {
            if (a.username.equalsIgnoreCase(username) || (email != null && email.equalsIgnoreCase(a.email))) {
                return null;
            }
        }
        String id = nextId();
        Account account = new Account(id, username, password, email, "u" + id);
        accountsByName.put(username.toLowerCase(), account);
        return account;
    }

    public Account account(String username) {
        return username == null ? null : accountsByName.get(username.toLowerCase());
    }

    public Account accountById(String id) {
        for (Account a : accountsByName.values()) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    public Account accountByEmail(String email) {
        for (Account a : accountsByName.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** The account when the password is right, else null. */
    public Account checkLogin(String username, String password) {
        Account a = account(username);
        return a != null && a.password.equals(password) ? a : null;
    }

    public String openSession(Account account) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, account.id);
        return sid;
    }

    public Account session(String sid) {
        String id = sid == null ? null : sessions.get(sid);
        return id == null ? null : accountById(id);
    }

    public void closeSession(String sid) {
        if (sid != null) {
            sessions.remove(sid);
        }
    }

    public synchronized Device addDevice(String ownerId, String alias, String name, String model) {
        Device d = new Device(nextId(), alias, name, model, ownerId);
        devicesById.put(d.id, d);
        return d;
    }

    public Device device(String id) {
        return devicesById.get(id);
    }

    public Device deviceByAlias(String alias) {
        for (Device d : devicesById.values()) {
            if (d.alias.equals(alias)) {
                return d;
            }
        }
        return null;
    }

    public void removeDevice(String id) {
        devicesById.remove(id);
    }

    /** The cameras the account owns, then those shared with it. */
    public List<Device> devicesVisibleTo(String accountId) {
        List<Device> list = new ArrayList<>();
        for (Device d : devicesById.values()) {
            if (accountId.equals(d.ownerId)) {
                list.add(d);
            }
        }
        for (Device d : devicesById.values()) {
            if (!accountId.equals(d.ownerId) && d.sharedWith.containsKey(accountId)) {
                list.add(d);
            }
        }
        return list;
    }
}
