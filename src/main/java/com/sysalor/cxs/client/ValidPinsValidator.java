/*
 * Checks server certificates against a fixed set of Base64 SHA-256 public-key hashes and throws
 * SSLPeerUnverifiedException on a mismatch. A lazily built singleton fills the static pin set
 * once. validatePinning hashes a chain that the platform trust manager extensions have already
 * validated, validatePin checks a hash computed by its caller, and chkEventsCert opens its own
 * HTTPS connection and hands it to validatePinning. A mismatch in validatePinning throws only for
 * hosts whose last two labels are in a fixed domain list, while validatePin throws on any
 * mismatch; both report to the AuthenticationManager listener before throwing.
 */
package com.sysalor.cxs.client;

import android.content.Context;
import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;

import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ValidPinsValidator {
    /**
     * Static and filled only from getInstance; since the constructor is private, the set is loaded
     * before any instance method can run.
     */
    private static Set<String> validPins = new HashSet<>();
    private static ValidPinsValidator instance;
    public static final String TAG = ValidPinsValidator.class.getSimpleName();

    private Context context;

    /**
     * When false, validatePinning, validatePin and chkEventsCert return at once without checking
     * anything.
     */
    private boolean pinningEnabled = true;

    private ValidPinsValidator(){}

    /**
     * Synchronized so that concurrent first calls create one instance and load the pins only once.
     */
    public static synchronized ValidPinsValidator getInstance() {
        if(instance==null) {
            LogUtils.println(TAG,"Constructing validPinsValidator Instance");
            instance = new ValidPinsValidator();
            loadValidPins();
            LogUtils.println(TAG, "Valid Pin Count = " + validPins.size());
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isPinningEnabled() {
        return pinningEnabled;
    }

    // Base64-encoded SHA-256 hashes of accepted certificate public keys
    private static void loadValidPins() {
        // Matching is by exact string, so each entry must use the same form that
        // Base64.encodeToString with NO_WRAP produces, padding included; a repeated entry
        // collapses in the HashSet.
        validPins.add("q2TBQSyMeuZYoXXG2mQ/f4zdxfGAhYq8RPFVWjC3SxY=");
        validPins.add("GY5KJPexRydMNnztkGFfKGIz7R1MVdYOUGaXp2OqjF8=");
        validPins.add("Jw1aHdB44bYakNIETrY5vW45I9tJzuzeKqWydTerlQg=");
        validPins.add("HJUBagKD89VUxbUFL1mG8OzemJwSAQm8AEOqyCAhylw=");
        validPins.add("IAiZ7GHlRu+kDhRVNYCjbP1cSxyewQWnjAult9zCQFI=");
        validPins.add("t2Ub7yacRLF4Ubn/91Ix0y/1oBhuWclU+TwZa57OXfQ=");
        validPins.add("Z6B4nNqFV74whUHPAZstI4DT3aTA5h/gJNYMBeoIEtE=");
        validPins.add("GP9/AQUih6kGifV5Pf9bPnBrO8ZuWZKrZoVP1JIR2yM=");
        validPins.add("hP48Vcnz+lKyuy+TdnhkKtrOtv6VmkHfH3T1/sNJIro=");
        validPins.add("owuGAdKrmJs+nNr5mvWb3R7HFVDKFlmQ/59YYGgS4bc=");
        validPins.add("y0usEf5+BkZIZEjHVryYuSQGCGWWf/Df+F+tDAHBuAQ=");
        validPins.add("4z71Y9bU/uMffW1ykwIkeFY/UWEt08Lpb61Dq0JijJc=");
        validPins.add("yCDHlqfguKv4zbn5BGYM84p5qnxcctjPJojgN0n92Ls=");
        validPins.add("tzp/m/tJtbEoPYL66ySWQIyPan7Qznj0WpuepOgVHZs=");
        validPins.add("G37yYmdrDnAP0fotjLZ7PMdoQAHSdGDM5POVGqLk4ak=");
        validPins.add("IlRfZ8k31FAxd56CQm+klgl/11EQ49kUofBiPsL0Rzo=");
        validPins.add("E8XegUcdJdFOrmR7qF7rrKpQNPWOprck6BjBhWsdc/w=");
        validPins.add("VLOa00Nb+sFUTaDQCSz5MyvTfEtY9yZi2Hu01O4uZL8=");
        validPins.add("Q527TDWixBuag0eRCIcsbgsY1PlCHwkcMq5rA9CNxWo=");
        validPins.add("XRgV0R9nBLplSeunHLEGBU5B8+MGK+EhCxzdANtQ6Gw=");
        validPins.add("9xnKBrUSMgF9iEM4ivj8XS+2ds4umz7FwhJ4zcWxQsk=");
        validPins.add("lvzVUqJeQhi8ELanLFxKQ10CTsBg24Q9c0hGYdyXuDk=");
        validPins.add("5zjc2DQcAK9pluc1dkd56qIMb6lUFJP2w9UxHy4LlP4=");
        validPins.add("g1GQ5XHyvxmTRWRIjuakNgnDUIJOVRqnX0wJoX+M22M=");
        validPins.add("alIhiN7yBVYbsx6nKFjkceu4Fzt99sRHvTMJ3rOu7gY=");
        validPins.add("hobX6B7Vff+qf0xNozYcZWevLTHKhkN3XETbXxV4hlk=");
        validPins.add("qeyI7HVlv68O5dfw6teEimb2w9i5pUnnzYjmNkDs0TA=");
        validPins.add("KtDeG4akWWblC0dPWETHz0IS9golRW0w/eL8NUVsMcA=");
        validPins.add("sRjGVkDBgt7MuoovcI0xW7YWIrRqQ0zUty4s8Jkm3s8=");
        validPins.add("ZwgVq2KXjmRTQPinfjaq9lXXxc4k5xdWstCO2JUBrkY=");
        validPins.add("YQuz30CCZPkjHOUtmyhL/sdaTa0+NsbjNIdpMvKPB2c=");
        validPins.add("cNI/9gh0+g6msb5kAygIWl4/Y0XBjxf0SaFF0+KZMns=");

        validPins.add("KILAIETjofax9wJ6yOYBoYOh9YCTTJVZ47MzesA3Kik=");
        validPins.add("KirPEEKvSvvWDZYfnDhqrEGczyLb6/g7YpsKYFcP12w=");
        validPins.add("KVSxtsUbmToATS3NLrHWJfyQCzdavi/+Y7Ac1CVkBF4=");

        validPins.add("vMl4D6GOXXDh/JviNUtrCeKf/jVcMDgTAxwV2mIZ1Ps=");

        validPins.add("ju7I7C6wJdtoHexaxh/Hva+Ultrk+eIBZY/QMvwv7Ds=");
        validPins.add("0kCWBjgxCFjIFiabdbrlW+imyVIfZul5l/Y4TRAZzBg=");
        validPins.add("f6PDk8WsTh5Qv+tkqSXo5XZ8og9qcfJGYcRwSZHR74Y=");

    }

    /**
     * A new set is built on every call; entries must be lowercase two-label names, because
     * isTrustedDomain compares them with the lowercased last two labels of the host.
     */
    private static Set<String> loadTrustedDomains() {
        Set<String> trustedDomains = new HashSet<>();
        trustedDomains.add("alpha.example");
        trustedDomains.add("bravo.example");
        trustedDomains.add("charlie.example");
        trustedDomains.add("delta.example");
        return trustedDomains;
    }

    /**
     * The connection must already be connected, because getTrustedServerChain reads its server
     * certificates. Each certificate's encoded public key is hashed, and the loop stops at the
     * first hash found in validPins. If nothing matches and the host is untrusted, the method only
     * logs and returns normally. A missing SHA-256 provider is rethrown as SSLException.
     */
    public void validatePinning(X509TrustManagerExtensions trustManager, HttpsURLConnection connection,
                                String comment) throws SSLException{
        if(pinningEnabled){
            LogUtils.println(TAG, "URL (" + comment + ") => " + connection.getURL());

            String pin = null;
            String domain = null;
            boolean chainHasValidPin = false;
            String debugMessage = "";

            try {
                // One digest is reused for the whole loop; digest() resets it after each hash, so
                // each pin covers a single key.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                List<X509Certificate> certs = getTrustedServerChain(trustManager, connection);
                for (X509Certificate cert : certs) {
                    byte[] encoded = cert.getPublicKey().getEncoded();
                    digest.update(encoded, 0, encoded.length);
                    pin = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                    debugMessage += ("    sha256/" + pin + " : " + cert.getSubjectDN().toString()+"\n");
                    if (validPins.contains(pin)) {
                        chainHasValidPin = true;
                        break;
                    }
                }
                if (chainHasValidPin) {
                    LogUtils.println(TAG,"[ SUCCESS ] - (" + comment + ") - Valid Pin Available");
                } else {
                    LogUtils.println(TAG,"[ ERROR ] - (" + comment + ") - No Valid Pin Available");

                    // On this path pin holds the hash of the last certificate examined; for a
                    // three-certificate chain with no match, the third certificate's hash is what
                    // gets reported.
                    domain = null;
                    URL url = connection.getURL();
                    if (url != null) {
                        domain = url.getHost();
                    }
                    // For example, host api.bravo.example reduces to bravo.example, which is in
                    // the list, so the failure is reported and thrown.
                    if(isTrustedDomain(domain)) {
                        reportPinningFailure(domain, pin);

                        throw new SSLPeerUnverifiedException("Certificate pinning failure\n  Peer certificate chain:\n" + debugMessage);
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                LogUtils.println(TAG,"[ ERROR ] - (" + comment + ") - No Algorithm");
                throw new SSLException(e);
            }
        }
    }

    /**
     * Copies the peer chain into an X509Certificate array and has the platform extensions validate
     * it for the URL host with auth type RSA. The chain it returns is what gets pinned. Every
     * failure is wrapped in SSLException, so callers deal with one exception type.
     */
    private List<X509Certificate> getTrustedServerChain(X509TrustManagerExtensions trustManager, HttpsURLConnection connection) throws SSLException {
        Certificate[] peerChain = connection.getServerCertificates();
        X509Certificate[] certChain = Arrays.copyOf(peerChain, peerChain.length, X509Certificate[].class);
        String domain = connection.getURL().getHost();
        List<X509Certificate> list = null;
        try {
            list = trustManager.checkServerTrusted(certChain, "RSA", domain);
        } catch (CertificateException e) {
            throw new SSLException(e);
        } catch (Exception e) {
            LogUtils.println(TAG, e.toString());
            throw new SSLException(e);
        }
        return list;
    }

    /**
     * Unlike validatePinning, there is no domain filter here: every hash not in validPins is
     * reported and thrown, and a null receivedPin counts as not found.
     */
    public void validatePin(String receivedPin, String sHostname) throws SSLException{
        if(!pinningEnabled){
            return;
        }
        LogUtils.println(TAG,"PIN (TimeSocket), pin = " + receivedPin);
        if(!validPins.contains(receivedPin)) {
            LogUtils.println(TAG,"[ ERROR ] - (TimeSocket) - No Valid Pin Available");
            reportPinningFailure(sHostname, receivedPin);

            throw new SSLPeerUnverifiedException("Certificate pinning failed. Peer certificate public key hash:" + receivedPin);
        }
        LogUtils.println(TAG,"[ SUCCESS ] - (TimeSocket) - Valid Pin Available");
    }

    /**
     * Builds the platform default X509 trust manager, opens and connects to sUrl, and runs
     * validatePinning under the label WebViewEvents. Any exception, including a pinning failure,
     * is rethrown as a new SSLException that carries only the message, so the original type is
     * lost. The connection is disconnected in finally on both paths.
     */
    public void chkEventsCert(String sUrl) throws SSLException {
        if(!pinningEnabled){
            return;
        }
        X509TrustManager defaultTrustManager = null;
        TrustManagerFactory trustManagerFactory = null;

        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first X509TrustManager the factory returns is the one used.
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }

        X509TrustManagerExtensions trustMgr = new X509TrustManagerExtensions(defaultTrustManager);

        HttpsURLConnection httpsUrlConnection = null;
        try {
            httpsUrlConnection = (HttpsURLConnection) new URL(sUrl).openConnection();
            httpsUrlConnection.connect();
            validatePinning(trustMgr, httpsUrlConnection, "WebViewEvents");
        } catch(Exception e) {
            e.printStackTrace();
            throw new SSLException(e.getMessage());
        } finally {
            if (httpsUrlConnection != null) {
                httpsUrlConnection.disconnect();
            }
        } 
    }

    private boolean isTrustedDomain(String domain) {
        Set<String> trustedDomains = loadTrustedDomains();
        if(trustedDomains.isEmpty()) {
            return false;
        }
        String [] sDomain = domain.split("\\.");
        int nLen = sDomain.length;
        if(nLen < 2) {
            return false;
        }

        String sRootDomain = sDomain[nLen-2].toLowerCase() + "." + sDomain[nLen-1].toLowerCase();
        if(trustedDomains.contains(sRootDomain)) {
            return true;
        }
        return false;
    }

    /**
     * Reports only when both the manager and its listener exist; otherwise it does nothing. The
     * response lists a host error first when domain is non-null, then a publicKeyHash error with
     * code hash-invalid, whose description is set only when a hash was given.
     */
    private void reportPinningFailure(String domain, String publicKeyHash) {
        AuthenticationManager mgr = AuthenticationManager.getInstance();
        if(mgr != null) {
            AuthenticationManager.ConnectionChangeListener listener = mgr.getConnectionChangeListener();
            if(listener != null) {
                List<com.renriza.mobilesdk.Error> errors = new ArrayList<>();
                ErrorResponse errorResponse = new ErrorResponse();
                if(domain != null) {
                    com.renriza.mobilesdk.Error error = new com.renriza.mobilesdk.Error();
                    error.setField("host");

                    error.setDescription(domain);
                    errors.add(error);
                }

                com.renriza.mobilesdk.Error error = new com.renriza.mobilesdk.Error();
                error.setField("publicKeyHash");

                error.setCode("hash-invalid");
                if(publicKeyHash != null) {

                    error.setDescription(publicKeyHash);
                }

                errors.add(error);
                errorResponse.setErrors(errors);
                listener.onSslPinningFailed(errorResponse);

            }
        }
    }
}
