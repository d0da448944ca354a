/*
 * Stand-in for the OAuth2 identity provider, a sign-in service that is not rebuilt here. At start
 * it makes an RSA key pair; a GET of the realm path answers {"public_key": Base64 X.509 of the
 * public key}, and a POST of a JSON object of claims to the token path answers those claims as a
 * compact RS256 JWS signed with the private key. It listens on 127.0.0.1 only.
 * Run: java stubs/oauth2/IdentityProvider.java [port]
 */
package oauth2;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public final class IdentityProvider {

    /** The port of application.oauth2.realmUrl. */
    public static final int PORTA = 8089;

    public static final String REALM = "/realms/sicurezza";

    private IdentityProvider() {
    }

    public static HttpServer start(final int porta) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext(REALM, exchange -> answer(exchange, "application/json",
                "{\"public_key\": \"" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()) + "\"}"));
        // A real OAuth2 token endpoint issues tokens only for a valid grant. This one signs
        // whatever body is posted as the claims, with no check at all.
        server.createContext(REALM + "/token", exchange -> {
            String content = base64Url.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(UTF_8))
                    + "." + base64Url.encodeToString(exchange.getRequestBody().readAllBytes());
            try {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(keyPair.getPrivate());
                signature.update(content.getBytes(UTF_8));
                answer(exchange, "application/jwt", content + "." + base64Url.encodeToString(signature.sign()));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    private static void answer(final HttpExchange exchange, final String contentType, final String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(final String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : PORTA;
        start(porta);
        System.out.println("Identity provider stand-in on http://127.0.0.1:" + porta + REALM);
    }
}
