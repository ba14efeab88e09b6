/*
 * Verifies server certificates for one host during a TLS handshake. When the pin validator reports
 * that pinning is enabled, the SHA-256 hash of the leaf certificate's encoded public key, Base64
 * encoded without line wraps, is passed to the validator along with the host. Any exception from
 * that check becomes a CertificateException. Otherwise the platform's default trust manager checks
 * the chain, and the leaf's CN or subject alternative names must then match the host, unless the
 * host is a dotted IPv4 address.
 */
package com.sysalor.cxs.util;

import android.util.Base64;

import com.sysalor.cxs.client.ValidPinsValidator;
import com.renriza.util.MyStaticObject;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslTrustManager implements X509TrustManager {

  private String host;
  private X509TrustManager trustManager;

  public SslTrustManager(String host) {
    this.host = host;

    try {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init((KeyStore) null);
      // Initializing with a null KeyStore makes the factory use the system's default trust
      // anchors; if either exception is caught, this field stays unassigned.
      trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    } catch (NoSuchAlgorithmException e) {
    } catch (KeyStoreException e) {
    }
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (ValidPinsValidator.getInstance().isPinningEnabled()) {
      try {
        X509Certificate x509Certificate = chain[0];
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] publicKey = x509Certificate.getPublicKey().getEncoded();
        md.update(publicKey, 0, publicKey.length);
        byte[] pin = md.digest();
        String encodedString = Base64.encodeToString(pin, Base64.NO_WRAP);
        ValidPinsValidator.getInstance().validatePin(encodedString, host);
      } catch (Exception e) {
        // The caught exception's message is reused so the validator's reason reaches the handshake
        // caller; a null or empty message falls back to a fixed text.
        String errMsg = e.getMessage();
        if (errMsg == null || errMsg.isEmpty()) {
          errMsg = "Certificate pinning failed";
        }
        throw new CertificateException(errMsg);
      }
    } else {
      // The mapped original host, if there is one, decides whether the IP shortcut below applies.
      String originalHost = MyStaticObject.getOriginalHost(host);

      // use the default trustManager for PKI
      trustManager.checkServerTrusted(chain, authType);

      // skip domain name check for IP
      if ((originalHost == null && isIpAddress(host)) || isIpAddress(originalHost)) {
        // Reached when the mapped host is an IPv4 address, or there is no mapping and the host
        // itself is one; the chain has still passed the default check.
        return;
      }

      // check domain name because the default trustManager does not check it
      if (matchesCertificate(chain[0])) {
        return;
      } else {
        throw new CertificateException("Server domain name does not match SSL certificate.");
      }
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return trustManager.getAcceptedIssuers();
  }

  private boolean matchesCertificate(X509Certificate x509Certificate) {
    try {
      if (x509Certificate.getSubjectDN() != null) {
        String subjectInfo = x509Certificate.getSubjectDN().toString();

        // Takes the first CN value up to a comma or whitespace; substring(3) drops the "CN="
        // prefix.
        Pattern patt = Pattern.compile("CN=[^,\\s]+");
        Matcher matcher = patt.matcher(subjectInfo);
        if (matcher.find() && matchesHost(matcher.group().substring(3))) {
          return true;
        }
      }

      Collection<List<?>> sans = x509Certificate.getSubjectAlternativeNames();
      if (sans != null) {
        for (List<?> san : sans) {
          // Element 1 of each entry is the name value, and every entry type is compared as text.
          String domain = san.get(1).toString();
          if (matchesHost(domain)) {
            return true;
          }
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  private boolean matchesHost(String domain) {
    String originalHost = MyStaticObject.getOriginalHost(host);
    if (originalHost == null) {
      originalHost = host;
    }
    String h = originalHost.toLowerCase(Locale.ROOT);
    String d = domain.toLowerCase(Locale.ROOT);
    if (d.startsWith("*.")) {
      String suffix = d.substring(1);
      // A wildcard covers exactly one leftmost label. For "*.example.com" the suffix is
      // ".example.com" (12 characters), so "a.example.com" matches because its first dot is at 13
      // - 12 = 1. "a.b.example.com" does not match, because its first dot is at 1, not 3.
      return h.endsWith(suffix) && h.indexOf('.') == h.length() - suffix.length();
    }
    return h.equals(d);
  }

  public boolean isIpAddress(String str) {
    if (str == null || str.length() < 7)
      return false;

    String tmp[] = str.split("\\.");
    if (tmp.length != 4)
      return false;

    for (String s : tmp) {
      try {
        int i = Integer.parseInt(s);
        if (i < 0 || i > 255)
          return false;
      } catch (NumberFormatException nfe) {
        return false;
      }
    }

    return true;
  }
}
