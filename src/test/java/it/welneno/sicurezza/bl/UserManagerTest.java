package it.welneno.sicurezza.bl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.exceptions.TokenExpiredException;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import it.welneno.autenticazione.exceptions.TokenInvalidException;
import it.welneno.sicurezza.entity.UserAuthClaimsDTO;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import oauth2.IdentityProvider;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@Transactional
class UserManagerTest {

    /**
     * Shared HMAC key, and getJWTKey must decrypt the configured value to exactly these bytes. At
     * 39 bytes, or 312 bits, it clears the 256-bit floor and jjwt signs with HS256.
     */
    private static final byte[] CHIAVE = "chiave-di-prova-dei-token-jwt-sicurezza".getBytes(StandardCharsets.UTF_8);

    @Autowired
    private UserManager userManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private SqlSession sqlSession;

    /**
     * Expiry is now plus durata in milliseconds, so -60_000 gives a token that expired a minute
     * ago.
     */
    private static String token(final Map<String, ?> claims, final long durata) {
        return Jwts.builder().claims(claims).expiration(new Date(System.currentTimeMillis() + durata))
                .signWith(Keys.hmacShaKeyFor(CHIAVE)).compact();
    }

    private String storeToken(final String login) {
        String token = token(Map.of("USER_LOGIN", login), 60_000);
        // The row holds the login upper-cased while the claim keeps its case, so the checks pass
        // only if the claimed login is upper-cased for the lookup.
        jdbcTemplate.update("INSERT INTO w_sso_jwt_token (login, jwt_token) VALUES (?, ?)", login.toUpperCase(), token);
        return token;
    }

    @Test
    void checksTheStoredTokenOfTheLogin() throws Exception {
        // Passes by not throwing, because the token equals the stored one.
        userManager.executeCheckToken(storeToken("gbianchi"), "1");
    }

    @Test
    void checksATokenForPublicationWithoutTheStoredOne() throws Exception {
        // With the publication flag set, a token that was never stored is still accepted.
        userManager.executeCheckToken(token(Map.of("USER_LOGIN", "mrossi"), 60_000), "1", true);
    }

    @Test
    void checksAnInternalModeZeroTokenWithTheKey() throws Exception {
        // An internal mode-0 token passes with the HMAC key instead of the provider's RSA key.
        userManager.executeCheckToken(token(Map.of("internal", true, "preferred_username", "tinit-X"), 60_000), "0");
    }

    @Test
    void checksAModeZeroTokenWithTheIdentityProviderKey() throws Exception {
        // Its port is that of application.oauth2.realmUrl, so key fetches reach it.
        HttpServer identityProvider = IdentityProvider.start(IdentityProvider.PORTA);
        try {
            // exp is in seconds, so now/1000 + 60 expires in a minute.
            String claims = "{\"preferred_username\": \"tinit-RSSMRA80A01H501U\", \"auth_level\": 2, \"auth_type\": \"CieId\", \"exp\": "
                    + (System.currentTimeMillis() / 1000 + 60) + "}";
            String token = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + IdentityProvider.PORTA + IdentityProvider.REALM + "/token"))
                    .POST(HttpRequest.BodyPublishers.ofString(claims)).build(), HttpResponse.BodyHandlers.ofString()).body();
            userManager.executeCheckToken(token, "0");

            // Signed by a key pair that was never published, so verification must fail.
            String altraFirma = Jwts.builder().claims(Map.of("preferred_username", "tinit-X"))
                    .expiration(new Date(System.currentTimeMillis() + 60_000))
                    .signWith(Jwts.SIG.RS256.keyPair().build().getPrivate()).compact();
            assertThrows(SignatureException.class, () -> userManager.executeCheckToken(altraFirma, "0"));
        } finally {
            // Always stops the server, freeing the fixed port.
            identityProvider.stop(0);
        }
    }

    @Test
    void refusesExpiredNotStoredAndBlankTokens() throws Exception {
        // A stored token for the login lets the second case reach the comparison.
        storeToken("mrossi");
        assertThrows(TokenExpiredException.class,
                () -> userManager.executeCheckToken(token(Map.of("USER_LOGIN", "mrossi"), -60_000), "1"));
        // The signature is valid and the login is the same, but the claims differ from the stored
        // token, so it is refused.
        assertThrows(TokenInvalidException.class,
                () -> userManager.executeCheckToken(token(Map.of("USER_LOGIN", "mrossi", "USER_LOA", 2), 60_000), "1"));
        assertThrows(IllegalArgumentException.class, () -> userManager.executeCheckToken(" ", "1"));
    }

    @Test
    void readsTheDecryptedKey() throws Exception {
        assertArrayEquals(CHIAVE, userManager.getJWTKey());
    }

    @Test
    void findsTheSysconByLoginElseByFiscalCode() {
        // Spaces and case are expected to be normalised first.
        assertEquals(2L, userManager.getSysconFromLoginOrCf(" GBianchi "));
        // No login matches, so the value is tried as an upper-cased fiscal code.
        assertEquals(1L, userManager.getSysconFromLoginOrCf("rssmra80a01h501u"));
        assertNull(userManager.getSysconFromLoginOrCf("sconosciuto"));
        assertNull(userManager.getSysconFromLoginOrCf(" "));
    }

    @Test
    void readsTheUserClaimsOfOtherModes() {
        UserAuthClaimsDTO claims = userManager.parseUserJwtClaims("Bearer " + token(Map.of("USER_LOGIN", "gbianchi",
                "USER_CF", "bncgli85b41f205z", "USER_LOA", 3, "USER_IDP_TYPE", "SPID"), 60_000), "1");
        assertEquals("gbianchi", claims.getLogin());
        // The fiscal code is upper-cased and the numeric level becomes a string.
        assertEquals("BNCGLI85B41F205Z", claims.getCf());
        assertEquals("3", claims.getLoa());
        assertEquals("SPID", claims.getIdp());

        // With no Bearer prefix and no fiscal code claim, the code is expected to come from the
        // user row of that login.
        assertEquals("RSSMRA80A01H501U", userManager.parseUserJwtClaims(token(Map.of("USER_LOGIN", "mrossi"), 60_000), "1").getCf());
    }

    @Test
    void findsTheSysconOfTheClaims() {
        String token = token(Map.of("preferred_username", "tinit-dmnmns70a01d612x"), 60_000);
        // The tinit- prefix is dropped and the rest upper-cased, then the syscon is found by that
        // fiscal code.
        assertEquals(48L, userManager.parseUserJwtClaimsAndFindSyscon("Bearer " + token, "0").getSyscon());
    }

    private UserAuthClaimsDTO modeZeroClaims(final Map<String, ?> claims) {
        return userManager.parseUserJwtClaims(token(claims, 60_000), "0");
    }

    @Test
    void mapsTheLevelAndProviderOfModeZero() {
        // The level maps to one more, so 2 becomes 3, and CieId maps to CIE.
        UserAuthClaimsDTO claims = modeZeroClaims(Map.of("preferred_username", "tinit-abc", "auth_level", 2, "auth_type", "CieId"));
        assertEquals("ABC", claims.getLogin());
        assertEquals("ABC", claims.getCf());
        assertEquals("3", claims.getLoa());
        assertEquals("CIE", claims.getIdp());

        // A string level works too, with 3 becoming 4. Provider matching is case-sensitive, so
        // cieid gives SPID.
        claims = modeZeroClaims(Map.of("preferred_username", "abc", "auth_level", "3", "auth_type", "cieid"));
        assertEquals("4", claims.getLoa());
        assertEquals("SPID", claims.getIdp());
        assertEquals("2", modeZeroClaims(Map.of("preferred_username", "abc", "auth_level", 1)).getLoa());

        // With neither claim, the level defaults to 2 and the provider to SPID.
        claims = modeZeroClaims(Map.of("preferred_username", "abc"));
        assertEquals("2", claims.getLoa());
        assertEquals("SPID", claims.getIdp());

        // Internal tokens keep their level and provider unmapped.
        claims = modeZeroClaims(Map.of("preferred_username", "abc", "internal", true, "auth_level", 2, "auth_type", "CieId"));
        assertEquals("2", claims.getLoa());
        assertEquals("CieId", claims.getIdp());
    }

    @Test
    void enablesInternalMessagingOnlyForOne() {
        assertTrue(userManager.isMessaggisticaInternaEnabled());
        // An explicit 0 under codapp W_ disables it.
        jdbcTemplate.update("INSERT INTO w_config (codapp, chiave, valore) VALUES ('W_', 'messaggi.interni.abilitati', '0')");
        // The insert bypassed MyBatis, so within this transaction its session cache would
        // otherwise return the earlier result.
        sqlSession.clearCache();
        assertFalse(userManager.isMessaggisticaInternaEnabled());
    }
}
