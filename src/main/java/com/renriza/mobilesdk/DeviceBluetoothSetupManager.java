/*
 * Sends setup commands to a device over Bluetooth and turns the device's replies into typed
 * results for callbacks. Each command is a path ending in "?", sometimes followed by a JSON body,
 * and always closed with a NUL character. Each command goes to the shared BluetoothManager
 * instance. Its callback parses a String reply with the default Gson and passes the result, or the
 * failure status and ErrorResponse, to the caller's listener. Owner signup chains three steps in
 * order: read device info to get the server domain, create the account on that server, then log
 * the new owner in on the device.
 */
package com.renriza.mobilesdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * An implementation of DeviceNativeSetupManager that communicates with the device over Bluetooth.
 */
public class DeviceBluetoothSetupManager implements DeviceNativeSetupManager {

    /**
     * Runs synchronously: the listener is called before this method returns. With a null listener
     * nothing happens at all, and BluetoothManager is not even looked up.
     */
    public static void checkIsConnectedToDevice(final ConnectedToDeviceCheckListener resultListener) {
        if (resultListener != null) {
            BluetoothManager manager = BluetoothManager.getInstance();
            // A missing BluetoothManager instance counts as "not connected", so the listener
            // always receives a boolean.
            boolean isConnectedToDevice = (manager != null) ? manager.isConnectedToDevice() : false;
            resultListener.onConnectedToDeviceCheckCompleted(isConnectedToDevice);
        }
    }

    //----------------------------------------------------------------------------------------------
    // info
    //----------------------------------------------------------------------------------------------

    public static void retrieveInfo(final InfoRetrievalListener infoListener) {
        // A read request: the path and "?" with no body, ended by NUL.
        String command = "setup/info?\0";

        // The command is sent even when infoListener is null. Only delivery of the result is
        // skipped in the callbacks below.
        BluetoothManager.getInstance().sendBluetoothCommand(command,
                new BluetoothManager.ResponseCallback() {

                    @Override
                    public void onSuccess(Object responseObj) {
                        if (infoListener == null) {
                            return;
                        }

                        DeviceSetupInfo deviceSetupInfo = null;

                        // Any reply that is not a String reaches the listener as a success with
                        // null, so success handlers must accept null.
                        if (responseObj instanceof String) {
                            String jsonString = (String) responseObj;
                            deviceSetupInfo = JsonMapper.getDefaultGson().fromJson(jsonString, DeviceSetupInfo.class);
                        }

                        infoListener.onInfoRetrievalSucceeded(deviceSetupInfo);
                    }

                    @Override
                    public void onError(int statusCode, ErrorResponse errorResponse) {
                        if (infoListener == null) {
                            return;
                        }

                        // The transport's status code and ErrorResponse are forwarded unchanged.
                        infoListener.onInfoRetrievalFailed(statusCode, errorResponse);
                    }
                }
        );
    }

    //----------------------------------------------------------------------------------------------
    // Settings
    //----------------------------------------------------------------------------------------------

    public static void retrieveSettings(final SettingsRetrievalListener settingsListener) {
        // Same path as updateSettings. The two differ only in whether a JSON body follows the "?".
        String command = "setup/device/settings?\0";

        BluetoothManager.getInstance().sendBluetoothCommand(command,
                new BluetoothManager.ResponseCallback() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        if (settingsListener == null) {
                            return;
                        }

                        DeviceSetupSettings deviceSetupSettings = null;

                        // As in retrieveInfo, a non-String reply becomes a null
                        // DeviceSetupSettings passed to the success callback.
                        if (responseObj instanceof String) {
                            String jsonString = (String) responseObj;
                            deviceSetupSettings = JsonMapper.getDefaultGson().fromJson(jsonString, DeviceSetupSettings.class);
                        }

                        settingsListener.onSettingsRetrievalSucceeded(deviceSetupSettings);
                    }

                    @Override
                    public void onError(int statusCode, ErrorResponse errorResponse) {
                        if (settingsListener == null) {
                            return;
                        }

                        settingsListener.onSettingsRetrievalFailed(statusCode, errorResponse);
                    }
                }
        );
    }

    public static void updateSettings(DeviceSetupSettings settings, final SettingsUpdateListener updateListener) {
        // The body is appended directly after the "?". For example, settings that serialize to
        // {"a":1} produce the command setup/device/settings?{"a":1} followed by NUL.
        String commandName = "setup/device/settings?";

        String jsonString = JsonMapper.getDefaultGson().toJson(settings);
        // The NUL goes after the JSON, so it ends the whole command rather than the path.
        String commandData = commandName + jsonString + "\0";

        BluetoothManager.getInstance().sendBluetoothCommand(commandData,
                new BluetoothManager.ResponseCallback() {

                    @Override
                    public void onSuccess(Object responseObj) {
                        if (updateListener == null) {
                            return;
                        }

                        // A write is answered with a DeviceSetupResponse, not the updated
                        // settings.
                        DeviceSetupResponse deviceSetupResponse = null;

                        if (responseObj instanceof String) {
                            String jsonString = (String) responseObj;
                            deviceSetupResponse = JsonMapper.getDefaultGson().fromJson(jsonString, DeviceSetupResponse.class);
                        }

                        updateListener.onSettingsUpdateSucceeded(deviceSetupResponse);
                    }

                    @Override
                    public void onError(int statusCode, ErrorResponse errorResponse) {
                        if (updateListener == null) {
                            return;
                        }

                        updateListener.onSettingsUpdateFailed(statusCode, errorResponse);
                    }
                }
        );
    }

    //----------------------------------------------------------------------------------------------
    // WiFi
    //----------------------------------------------------------------------------------------------

    public static void retrieveVisibleWifi(final VisibleWifiRetrievalListener visibleWifiListener) {
        // Asks the device for the networks it can see and the one it currently uses. Both arrive
        // in a single JSON object.
        String command = "setup/device/visibleWifi?\0";

        BluetoothManager.getInstance().sendBluetoothCommand(command,
                new BluetoothManager.ResponseCallback() {

                    @Override
                    public void onSuccess(Object responseObj) {
                        if (visibleWifiListener == null) {
                            return;
                        }

                        List<DeviceSetupVisibleWifi> deviceSetupVisibleWifi = null;
                        String currentWifiID = null;

                        if (responseObj instanceof String) {
                            JsonObject rootJsonObject = null;
                            JsonElement jsonChild = null;

                            String jsonString = (String) responseObj;
                            // The reply is read as a JSON tree rather than bound to one class,
                            // because its two keys go to two separate listener arguments.
                            rootJsonObject = new JsonParser().parse(jsonString).getAsJsonObject();

                            if (rootJsonObject != null) {
                                // List
                                Type listType = new TypeToken<ArrayList<DeviceSetupVisibleWifi>>() {
                                }.getType();
                                // The TypeToken keeps the element type, which a plain List.class
                                // would lose through erasure. Without the "list" key, the list
                                // stays null.
                                jsonChild = rootJsonObject.get("list");
                                if (jsonChild != null) {
                                    deviceSetupVisibleWifi = (List<DeviceSetupVisibleWifi>) JsonMapper.getDefaultGson().fromJson(jsonChild, listType);
                                }

                                // Current
                                jsonChild = rootJsonObject.get("current");
                                if (jsonChild != null) {
                                    // Without the "current" key, currentWifiID stays null.
                                    currentWifiID = JsonMapper.getDefaultGson().fromJson(jsonChild, String.class);
                                }
                            }
                        }

                        // Example: the reply {"list":[…],"current":"x"} yields the parsed list and
                        // "x". The reply {"current":"x"} yields null and "x". Both cases count as
                        // success.
                        visibleWifiListener.onVisibleWifiRetrievalSucceeded(deviceSetupVisibleWifi, currentWifiID);
                    }

                    @Override
                    public void onError(int statusCode, ErrorResponse errorResponse) {
                        if (visibleWifiListener == null) {
                            return;
                        }

                        visibleWifiListener.onVisibleWifiRetrievalFailed(statusCode, errorResponse);
                    }
                }
        );
    }

    public static void updateWifi(DeviceSetupWifiSettings wifiSettings, final WifiSettingsUpdateListener wifiListener) {
        // Follows the same path-plus-JSON-plus-NUL form as updateSettings, on the wifi path.
        String commandName = "setup/device/wifi?";

        String jsonString = JsonMapper.getDefaultGson().toJson(wifiSettings);
        String commandData = commandName + jsonString + "\0";

        BluetoothManager.getInstance().sendBluetoothCommand(commandData,
                new BluetoothManager.ResponseCallback() {

                    @Override
                    public void onSuccess(Object responseObj) {
                        if (wifiListener == null) {
                            return;
                        }

                        DeviceSetupResponse deviceSetupResponse = null;

                        if (responseObj instanceof String) {
                            String jsonString = (String) responseObj;
                            deviceSetupResponse = JsonMapper.getDefaultGson().fromJson(jsonString, DeviceSetupResponse.class);
                        }

                        wifiListener.onWifiSettingsUpdateSucceeded(deviceSetupResponse);
                    }

                    @Override
                    public void onError(int statusCode, ErrorResponse errorResponse) {
                        if (wifiListener == null) {
                            return;
                        }

                        wifiListener.onWifiSettingsUpdateFailed(statusCode, errorResponse);
                    }
                }
        );
    }

    //----------------------------------------------------------------------------------------------
    // Owner login
    //----------------------------------------------------------------------------------------------

    public static void ownerLogin(String username, String password, final OwnerLoginListener listener) {
        // getValidatedUsername returns null for an unusable name. Otherwise its return value, not
        // the raw argument, is the name placed in the request.
        final String validatedUsername = ParseUtils.getValidatedUsername(username);
        // Both checks must pass before anything is sent. If either fails, the else branch reports
        // the failure at once and the device is never contacted.
        if (validatedUsername != null && ParseUtils.isValidPassword(password)) {
            // Create JSON string
            Properties properties = new Properties();
            properties.setProperty("username", validatedUsername);

            // The RenrizaUser is built from a Properties holding only the username. Its JSON is
            // the starting body that the password is added to.
            RenrizaUser renrizaUser = new RenrizaUser(properties);
            String jsonStringWithoutPassword = JsonMapper.getDefaultGson().toJson(renrizaUser);

            // Add password to JSON string
            JsonObject jsonObject = new JsonParser().parse(jsonStringWithoutPassword).getAsJsonObject();
            // The password is added to the parsed JSON tree rather than through RenrizaUser;
            // addProperty replaces any "password" key already there, so the body always carries
            // the value passed in.
            jsonObject.addProperty("password", password);

            String commandName = "setup/owner/do/login?";

            // The resulting command has the form setup/owner/do/login? followed by the JSON object
            // with username and password, then NUL.
            String commandData = commandName + jsonObject.toString() + "\0";

            BluetoothManager.getInstance().sendBluetoothCommand(commandData,
                    new BluetoothManager.ResponseCallback() {

                        @Override
                        public void onSuccess(Object responseObj) {
                            if (listener == null) {
                                return;
                            }

                            DeviceSetupResponse deviceSetupResponse = null;

                            if (responseObj instanceof String) {
                                String jsonString = (String) responseObj;
                                deviceSetupResponse = JsonMapper.getDefaultGson().fromJson(jsonString, DeviceSetupResponse.class);
                            }

                            listener.onOwnerLoginSucceeded(deviceSetupResponse);
                        }

                        @Override
                        public void onError(int statusCode, ErrorResponse errorResponse) {
                            if (listener == null) {
                                return;
                            }

                            listener.onOwnerLoginFailed(statusCode, errorResponse);
                        }
                    }
            );
        } else {
            // A local rejection: the listener is called synchronously, with no device round trip.
            // With a null listener the call simply returns.
            if (listener != null) {
                Error error = new Error();
                error.setCode("loginFailed");
                error.setField("account");
                error.setDescription("Invalid username or password.");

                List<Error> errors = new ArrayList<>();
                errors.add(error);

                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);

                // Status code 0 marks a failure found in this class before anything is sent. Every
                // locally built ErrorResponse here uses 0.
                listener.onOwnerLoginFailed(0, errorResponse);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Owner signup
    //----------------------------------------------------------------------------------------------

    public static void ownerSignup(RenrizaUser renrizaUser, boolean isSubscribed, Locale locale, final OwnerSignupListener signupListener) {
        // Validate input
        if (renrizaUser == null) {
            // A null user is the first check. It is reported with the code "usernameEmpty", and
            // nothing further runs.
            if (signupListener != null) {
                Error error = new Error();
                error.setCode("usernameEmpty");
                error.setField("account");
                error.setDescription("Username is empty.");

                List<Error> errors = new ArrayList<>();
                errors.add(error);

                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);

                signupListener.onOwnerSignupFailed(0, errorResponse);
            }
            return;
        }

        // Only the username is normalized here. Password and email are checked as given.
        final String username = ParseUtils.getValidatedUsername(renrizaUser.getUsername());
        final String password = renrizaUser.getPassword();
        final String email = renrizaUser.getEmail();

        // The checks run in the order user, username, password, email, and only the first failure
        // is reported.
        if (username == null) {
            if (signupListener != null) {
                Error error = new Error();
                // The same code, "cameraRegisterFailed", is used for both an invalid username and
                // an invalid email. Only the description tells these two cases apart.
                error.setCode("cameraRegisterFailed");
                error.setField("account");
                error.setDescription("Username is invalid.");

                List<Error> errors = new ArrayList<>();
                errors.add(error);

                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);

                signupListener.onOwnerSignupFailed(0, errorResponse);
            }
            return;
        }

        if (!ParseUtils.isValidPassword(password)) {
            if (signupListener != null) {
                Error error = new Error();
                // An invalid password is the one check with its own code, "incorrectPassword".
                error.setCode("incorrectPassword");
                error.setField("account");
                error.setDescription("Password is invalid.");

                List<Error> errors = new ArrayList<>();
                errors.add(error);

                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);

                signupListener.onOwnerSignupFailed(0, errorResponse);
            }
            return;
        }

        if (!ParseUtils.isEmailAddress(email)) {
            if (signupListener != null) {
                Error error = new Error();
                error.setCode("cameraRegisterFailed");
                error.setField("account");
                error.setDescription("Email is invalid.");

                List<Error> errors = new ArrayList<>();
                errors.add(error);

                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(errors);

                signupListener.onOwnerSignupFailed(0, errorResponse);
            }
            return;
        }

        // Get device info to get the server domain for sign-up
        retrieveInfo(new DeviceNativeSetupManager.InfoRetrievalListener() {
            @Override
            public void onInfoRetrievalSucceeded(DeviceSetupInfo deviceSetupInfo) {
                // The signup server comes from the device itself. A null info object, a null
                // domain and an empty domain all stop the chain here.
                String domain = (deviceSetupInfo != null) ? deviceSetupInfo.getServerDomain() : null;
                if (domain == null || domain.isEmpty()) {
                    if (signupListener != null) {
                        // This ErrorResponse carries only a description, with no code or field
                        // set, unlike the validation errors above.
                        ErrorResponse errorResponse = new ErrorResponse();

                        List<Error> errors = new ArrayList<>();

                        Error error = new Error();
                        error.setDescription("No server set on device.");
                        errors.add(error);

                        errorResponse.setErrors(errors);

                        signupListener.onOwnerSignupFailed(0, errorResponse);
                    }
                    return;
                }

                // Sign up user on server
                List<EmailSubscription> emailSubscriptionList = new ArrayList<>();
                // The signup carries exactly one email list, named "basic", and its subscribed
                // flag is the caller's isSubscribed.
                EmailSubscription emailSubscription = new EmailSubscription();
                emailSubscription.setName("basic");
                emailSubscription.setSubscribed(isSubscribed);
                emailSubscriptionList.add(emailSubscription);

                Properties properties = new Properties();
                // put is used instead of setProperty because the value is a List. Properties
                // accepts any Object through put.
                properties.put("emailLists", emailSubscriptionList);

                // The username passed here is the validated one, and the same value is used for
                // the login that follows.
                AuthenticationManager.getInstance().signup(domain, username, password, email, properties, new AuthenticationManager.OnSignupFinishedListener() {
                    @Override
                    public void onSignupSucceeded() {

                        // Log in the new user
                        DeviceBluetoothSetupManager.ownerLogin(username, password, new OwnerLoginListener() {
                            @Override
                            public void onOwnerLoginSucceeded(DeviceSetupResponse deviceSetupResponse) {
                                // Signup is reported as successful only after the device login
                                // succeeds. The listener receives the login's DeviceSetupResponse.
                                if (signupListener != null) {
                                    signupListener.onOwnerSignupSucceeded(deviceSetupResponse);
                                }
                            }

                            @Override
                            public void onOwnerLoginFailed(int statusCode, ErrorResponse errorResponse) {
                                if (signupListener != null) {
                                    // A login failure here is reported as a signup failure, even
                                    // though the server signup step has already succeeded.
                                    signupListener.onOwnerSignupFailed(statusCode, errorResponse);
                                }
                            }
                        });
                    }

                    @Override
                    public void onSignupFailed(int statusCode, ErrorResponse errorResponse) {
                        if (signupListener != null) {
                            // Server signup errors are forwarded with their own status code, so a
                            // nonzero code here comes from the server step, not local validation.
                            signupListener.onOwnerSignupFailed(statusCode, errorResponse);
                        }
                    }
                });
            }

            @Override
            public void onInfoRetrievalFailed(int statusCode, ErrorResponse errorResponse) {
                if (signupListener != null) {
                    // If the device info cannot be read, signup fails with the device's status
                    // code, before any server contact.
                    signupListener.onOwnerSignupFailed(statusCode, errorResponse);
                }
            }
        });
    }
}
