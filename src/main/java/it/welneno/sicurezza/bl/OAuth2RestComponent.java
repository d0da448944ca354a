/*
 * Fetches the identity provider's RSA public key from the configured realm URL and turns it into a
 * PublicKey for verifying that provider's token signatures. It fetches the key again on every
 * call, with no caching.
 */
package it.welneno.sicurezza.bl;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class OAuth2RestComponent {

    @Value("${application.oauth2.realmUrl}")
    private String realmUrl;

    /**
     * The identity provider's realm answers its RSA public key as Base64 X.509 in "public_key".
     */
    public PublicKey retrievePublicKey() {
        // The JSON answer is read into a plain Map, so an answer without a public_key entry fails
        // at the decode below.
        Map<?, ?> realm = new RestTemplate().getForObject(realmUrl, Map.class);
        byte[] encoded = Base64.getDecoder().decode((String) realm.get("public_key"));
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            // Unchecked, so callers need not declare it.
            throw new IllegalStateException("Public key of the identity provider not valid", e);
        }
    }
}
