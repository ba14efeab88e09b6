/*
 * Starts the stand-ins for the servers and cameras the app talks to, all on 127.0.0.1, once per
 * JVM: the cloud REST API and website host, the login and command hub with its relay, and the
 * cameras. Run alone with `java standin.StandIns` (test class path), or from the tests and the
 * start through start().
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandIns {

    public static final String HOST = "127.0.0.1";

    private static StandIns running;

    public final Store store = new Store();
    public final SSLContext tls;
    public final int cloudPort = Integer.getInteger("standin.cloudPort", 18443);
    public final int hubPort = Integer.getInteger("standin.hubPort", 15104);
    public final int accessPointPort = Integer.getInteger("standin.accessPointPort", 18080);

    private StandIns() throws Exception {
        tls = serverContext();
    }

    public static synchronized StandIns start() {
        if (running == null) {
            try {
                StandIns s = new StandIns();
                s.startAll();
                running = s;
            } catch (Exception e) {
                throw new IllegalStateException("stand-ins failed to start", e);
            }
        }
        return running;
    }

    private void startAll() throws Exception {
        AccessPointCamera.start(this);
        Hub.start(this);
        CameraMedia.start(this);
        Cloud.start(this);
    }

    /** The key and certificate that build/standin-certificate.sh made, named by the trust store property. */
    private static SSLContext serverContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/standin/standin.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        StandIns s = start();
        System.out.println("stand-ins on " + HOST + ": cloud " + s.cloudPort + ", hub " + s.hubPort
                + ", access point " + s.accessPointPort);
        Thread.currentThread().join();
    }
}
