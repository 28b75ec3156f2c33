package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Amazon Cognito's sign-in, which can't be had: answers GetId with a generated
 * identity id and GetCredentialsForIdentity with generated keys for the identity asked for, over TLS on this machine, with the key
 * store that the system property javax.net.ssl.trustStore names (build/android.sh makes it).
 */
public class CognitoServer {

    private final HttpsServer server;

    public CognitoServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            Matcher asked = Pattern.compile("\"IdentityId\"\\s*:\\s*\"[^\"]*\"").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Any IdentityId in the request is echoed back unchecked, where Cognito answers one it
            // does not know with ResourceNotFoundException.
            String identityId = asked.find() ? asked.group() : "\"IdentityId\":\"us-east-1:" + UUID.randomUUID() + "\"";
            // Every target not ending in .GetId gets credentials, where Cognito rejects an unknown
            // operation; the keys are random UUIDs, not credentials AWS would accept.
            String body = target.endsWith(".GetId") ? "{" + identityId + "}"
                    : "{" + identityId + ",\"Credentials\":{\"AccessKeyId\":\"" + UUID.randomUUID() + "\",\"SecretKey\":\"" + UUID.randomUUID()
                    + "\",\"SessionToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":" + (System.currentTimeMillis() / 1000 + 3600) + "}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }
}
