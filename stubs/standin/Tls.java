// Stand-in TLS for this machine's stand-in servers: a certificate for localhost and 127.0.0.1, made at start, that
// the servers present and that this JVM's clients trust, as a device would trust the real servers' certificates.
// HttpsURLConnection gets it as its default; OkHttp clients built with defaults read the JVM trust store, which is
// pointed at a store holding it.
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class Tls {
    private static HandshakeCertificates serverCertificates;

    private Tls() {}

    /** An HTTPS server on this machine's loopback address (port 0: any free port), serving with the certificate. */
    public static HttpsServer serve(int port, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificates().sslContext()));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static synchronized HandshakeCertificates certificates() throws IOException {
        if (serverCertificates != null) return serverCertificates;
        HeldCertificate certificate = new HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .build();
        serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates client = new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("standin", certificate.certificate());
            File file = File.createTempFile("standin-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "standin".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IOException("trust store", e);
        }
        return serverCertificates;
    }
}
