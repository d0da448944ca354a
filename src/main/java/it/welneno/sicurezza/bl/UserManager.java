/*
 * Validates bearer JWTs and turns their claims into user data for two login schemes, mode "0" and
 * every other mode. executeCheckToken picks the signing key from the mode and the token's internal
 * claim: an HMAC key decrypted from stored configuration, or a public key fetched through the
 * OAuth2 component. It then checks expiry and, outside mode "0" and publication calls, requires
 * the token to equal the one stored for the user. parseUserJwtClaims reads login, tax code,
 * assurance level and identity provider, remapping mode "0" values; syscon lookups try the login
 * column first and the tax code second. The internal messaging flag comes from the configuration
 * manager.
 */
package it.welneno.sicurezza.bl;

import static it.welneno.sicurezza.VigilanzaSecurityConstants.INTERNAL_TOKEN;
import static it.welneno.sicurezza.VigilanzaSecurityConstants.LOGIN_MODE_0;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import it.welneno.autenticazione.exceptions.TokenInvalidException;
import it.welneno.sicurezza.VigilanzaSecurityConstants;
import it.welneno.sicurezza.dao.UserMapper;
import it.welneno.sicurezza.dao.WSsoJwtMapper;
import it.welneno.sicurezza.entity.User;
import it.welneno.sicurezza.entity.UserAuthClaimsDTO;
import it.welneno.sicurezza.entity.UserDTO;
import it.welneno.sicurezza.entity.WSsoJwtTokenDTO;
import it.toscana.regione.sitat.service.authentication.utils.security.CriptazioneException;
import it.toscana.regione.sitat.service.authentication.utils.security.FactoryCriptazioneByte;
import it.toscana.regione.sitat.service.authentication.utils.security.ICriptazioneByte;

import java.security.PublicKey;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserManager {

    private static final Logger LOGGER = LogManager.getLogger(UserManager.class);

    @Autowired
    protected UserMapper userMapper;


    @Autowired
    private OAuth2RestComponent oAuth2RestComponent;

    @Autowired
    private WConfigManager wConfigManager;


    @Autowired
    private WSsoJwtMapper wSsoJwtMapper;

    @Value("${application.codiceProdotto}")
    private String codiceProdotto;

    /**
     * Configuration key under which the encrypted HMAC signing key is stored for the product code.
     */
    private static final String CONFIG_CHIAVE_APP = "it.maggioli.eldasoft.wslogin.jwtKey";




    /**
     * Passes pubblicazione as false, so non mode "0" tokens also go through the stored token
     * comparison.
     */
    public void executeCheckToken(final String token, final String loginMode) throws TokenExpiredException, TokenInvalidException {
        executeCheckToken(token, loginMode, false);
    }

    /**
     * A blank token throws IllegalArgumentException before any key is read, so the database is not
     * touched for empty input.
     */
    public void executeCheckToken(final String token, final String loginMode, final boolean pubblicazione) throws TokenExpiredException, TokenInvalidException {

        LOGGER.debug("Execution start UserServiceImpl::executeCheckToken");


        if(StringUtils.isBlank(token)) {
            throw new IllegalArgumentException("token null");
        }

        boolean internal =false;
        DecodedJWT jwt = null;
        try {

            // The key is read and decrypted on every call, even when the public key path is taken
            // later.
            byte[] jwtKey = getJWTKey();
            SecretKey secretKey = Keys.hmacShaKeyFor(jwtKey);

            // Any mode other than "0", null included, is verified only with the HMAC key.
            if(!LOGIN_MODE_0.equals(loginMode)) {
                // Verifico la firma del token
                Jwts.parser().verifyWith(secretKey).build().parseSignedClaims(token);
            }else {
                //token toscana
                //3. controlare che la firma sia corretta
                //4. controlare la validità dal datetime


                //recuper l'informazione interal
                DecodedJWT tempClaims = JWT.decode(token);
                Claim internalClaim = tempClaims.getClaim(INTERNAL_TOKEN);
                // A missing claim or one that is not a boolean counts as false, which sends the
                // token to public key verification.
                internal = internalClaim != null && internalClaim.asBoolean() != null ?internalClaim.asBoolean(): false;


                if(internal) {
                    // Verifico la firma del token
                    Jwts.parser().verifyWith(secretKey).build().parseSignedClaims(token);
                }else {
                    // The public key is fetched on each call to this branch.
                    PublicKey publicKey = oAuth2RestComponent.retrievePublicKey();


                     // The parser also enforces the exp claim, throwing ExpiredJwtException, which
                     // the catch below turns into TokenExpiredException.
                     Jwts.parser().verifyWith(publicKey).build().parseSignedClaims(token);

                }

            }

            // Decoded again with the auth0 library so the expiry can be read as a Date for the
            // explicit check below.
            jwt = JWT.decode(token);


            LOGGER.debug("Token decoded");
            if(jwt.getExpiresAt().getTime() < System.currentTimeMillis())
                throw new TokenExpiredException("Token expired");

            //verifico che il token sia presente su bd e sia uguale

            if(!LOGIN_MODE_0.equals(loginMode) && !pubblicazione) {

                // The token string is passed without the Bearer prefix; the prefix removal in
                // parseUserJwtClaims then changes nothing.
                UserAuthClaimsDTO user = this.parseUserJwtClaims(token, loginMode);
                if(user!=null) {
                    // Stored tokens are keyed by the upper-cased login, so a login "mrossi" looks
                    // up "MROSSI".
                    WSsoJwtTokenDTO wSsoJwtToken = wSsoJwtMapper.findById(StringUtils.upperCase(user.getLogin()));

                    // Exact string equality: a token that verifies but differs from the stored
                    // one, or a user with no stored row, is rejected.
                    if(wSsoJwtToken == null || !wSsoJwtToken.getJwtToken().equals(token)) {
                        throw new TokenInvalidException("Token Invalid");
                    }

                }

            }

        } catch (JWTDecodeException e) {
            // Parser failures not caught here, such as a signature mismatch, leave as the JJWT
            // library's own runtime exceptions.
            LOGGER.error("Invalid token: {}", e.getMessage());
            throw new TokenInvalidException("Token Invalid");
        } catch (CriptazioneException e) {
            LOGGER.error("JWT Key error: {}", e.getMessage());
            throw new TokenInvalidException("JWT Key error");
        } catch (ExpiredJwtException e) {
            LOGGER.error("Token expired: {}", e.getMessage());
            throw new TokenExpiredException("Token expired");
        }

        LOGGER.debug("isExpired: {}", jwt.getExpiresAt().getTime() < System.currentTimeMillis());
    }


    /**
     * Reads the encrypted key for this product and decrypts it; Keys.hmacShaKeyFor then rejects a
     * result shorter than 256 bits with WeakKeyException.
     */
    public byte[] getJWTKey() throws CriptazioneException {

        String cryptedKey = userMapper.getCipherKey(codiceProdotto, CONFIG_CHIAVE_APP);
        byte[] jwtKey;
        try {
            ICriptazioneByte decrypt = FactoryCriptazioneByte.getInstance("LEG",
                    cryptedKey.getBytes(), (short) 1);
            jwtKey = decrypt.getDatoNonCifrato();
        } catch (CriptazioneException e) {
            LOGGER.error("Errore in fase di decrypt della chiave hash per generazione token", e);
            // Rethrown so executeCheckToken can map it to TokenInvalidException with the key error
            // message.
            throw e;
        }
        return jwtKey;
    }


    /**
     * Resolves the user named by the token, reading USER_CF, or preferred_username in mode "0";
     * every failure, including a lookup error, ends as TokenInvalidException.
     */
    private UserDTO getUserFromDecodedJWT(final DecodedJWT jwt, final String loginMode) throws TokenExpiredException, TokenInvalidException {

        Claim userlogin = jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_OTHERS_CF);

        if(VigilanzaSecurityConstants.LOGIN_MODE_0.equals(loginMode)) {
            userlogin = jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_0_CF);
        }

        // The auth0 library returns a claim whose isNull is true for an absent claim, so a missing
        // name is rejected here.
        if(userlogin.isNull())
            throw new TokenInvalidException("Token Invalid");

        String username = userlogin.asString();


        if(StringUtils.isEmpty(username))
            throw new TokenInvalidException("Token Invalid");


        Claim internalClaim = jwt.getClaim(INTERNAL_TOKEN);
        boolean internal = false;
        if(internalClaim!=null) {
            // asBoolean returns null for a claim that is not a boolean, which counts as false.
            internal = internalClaim.asBoolean() != null && internalClaim.asBoolean();
        }

        UserDTO userDTO;
        try {

            // The login is upper-cased before the case-insensitive lookup.
            User user = userMapper.findUserByLoginIgnoreCase(username.toUpperCase());
            if(user==null) {
                throw new TokenInvalidException("Token Invalid");
            }

            userDTO = getUserDTOFromUser(user, internal);


        } catch (Exception e) {
            // The catch also wraps the TokenInvalidException thrown just above, so callers see one
            // message whatever went wrong.
            throw new TokenInvalidException("Token Invalid");
        }
        return userDTO;
    }


    /**
     * The surname is always empty and the display name comes from sysute.
     */
    private UserDTO getUserDTOFromUser(final User user, final boolean internal) {


        UserDTO userDTO = new UserDTO();
        userDTO.setSyscon(user.getSyscon());
        userDTO.setUsername(user.getLogin());
        userDTO.setCodiceFiscale(user.getCodiceFiscale());
        userDTO.setNome(user.getSysute());
        userDTO.setCognome("");
        userDTO.setEmail(user.getEmail());

        // Only an LDAP value of 1 marks the user as LDAP; null or 0 give false.
        boolean userLdap = user.getLdap()!=null? user.getLdap()==1: false;
        userDTO.setLdap(userLdap);

        // Only the string "1" disables the account; "0", "true" or blank leave it enabled.
        boolean userDisabilitato = StringUtils.isNotBlank(user.getDisabilitato())? "1".equals(user.getDisabilitato()) : false;
        userDTO.setDisabilitato(userDisabilitato);

        userDTO.setUfficioAppartenenza(user.getUfficioAppartenenza());
        userDTO.setCategoria(user.getCategoria());
        userDTO.setDataScadenzaAccount(user.getDataScadenzaAccount());
        userDTO.setDataUltimoAccesso(user.getDataUltimoAccesso());
        userDTO.setSysab3(user.getSysab3());
        // The user is deletable only when syscon is not 48, 49 or 50 and there has never been a login.
        boolean deletable = user.getSyscon() != 48L && user.getSyscon() != 49L && user.getSyscon() != 50L && user.getDataUltimoAccesso() == null;
        userDTO.setDeletable(deletable);
        userDTO.setInternal(internal);

        return userDTO;
    }


    /**
     * Returns null for blank input; otherwise trims and upper-cases, so " mrossi " searches
     * "MROSSI", first as a login and then as a tax code.
     */
    public Long getSysconFromLoginOrCf(final String login) {

        if(StringUtils.isBlank(login)){
            return null;
        }

        String loginToSearch = login.toUpperCase().trim();
        Long syscon = userMapper.getSysconFromLogin(loginToSearch);
        if(syscon==null) {
            syscon = userMapper.getSysconFromSysCf(loginToSearch);
        }
        return syscon;
    }



    public UserAuthClaimsDTO parseUserJwtClaims(final String authorization, final String xLoginMode) {

        // Every "Bearer " occurrence is removed, so a value without the prefix is accepted as it
        // is.
        String token = authorization.replace("Bearer ", "");

        if(StringUtils.isBlank(token)) {
            throw new IllegalArgumentException("token null");
        }

        token = token.trim();
        // Decoding reads the claims without checking the signature; callers that need trust run
        // executeCheckToken first.
        DecodedJWT jwt = JWT.decode(token);


        String login = null;
        String cf = null;
        String loa = null;
        String idp = null;
        boolean internal = false;

        if(LOGIN_MODE_0.equals(xLoginMode)) {
            //token vigilanza toscana

            Boolean intt = jwt.getClaim(INTERNAL_TOKEN).asBoolean();
            internal = intt != null && intt;
            // The "tinit-" prefix is stripped from the username, so "tinit-abc" gives tax code
            // "abc", used as the login and upper-cased later.
            cf = jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_0_CF).asString().replace("tinit-","");
            login=cf;

            // The level may arrive as a number or a string; asInt returns null for a string claim,
            // hence the fallback. Example: numeric 2 becomes "2", then maps to "3".
            Integer iLoa = jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_0_AUTH_LEVEL).asInt();

            if(iLoa == null) {
                loa= jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_0_AUTH_LEVEL).asString();
            }else {
                loa =  iLoa.toString();
            }

            //gestita mappatura per il toscana login
            loa = handleLoaToscana(loa, internal);

            idp = jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_0_AUTH_TYPE).asString();

            //gestita mappatura per il toscana login
            idp = handleProviderTypeToscana(idp, internal);

            if(StringUtils.isNotBlank(login))
                login = login.toUpperCase();
        }else {

            login = jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_OTHERS_LOGIN).asString();
            Claim cfClaim = jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_OTHERS_CF);
            if(cfClaim!=null)
                cf = cfClaim.asString();


            // When the token has no tax code, it is taken from the user row found by login or tax
            // code, if one exists.
            if(StringUtils.isBlank(cf)) {
                //cerco cf da login
                Long syscon = getSysconFromLoginOrCf(login);

                if(syscon!=null ) {
                    cf = userMapper.getCfFromSyscon(syscon);
                }

            }



            Integer iLoa = jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_OTHERS_USER_LOA).asInt();

            if(iLoa == null) {
                loa= jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_OTHERS_USER_LOA).asString();
            }else {
                loa =  iLoa.toString();
            }

            idp = jwt.getClaim(VigilanzaSecurityConstants.LOGIN_MODE_OTHERS_USER_IDP_TYPE).asString();
        }



        if(StringUtils.isNotBlank(cf))
            cf = cf.toUpperCase();

        // Syscon is left null here; parseUserJwtClaimsAndFindSyscon fills it.
        return new UserAuthClaimsDTO(login,cf,loa,idp,null);

    }


    public UserAuthClaimsDTO parseUserJwtClaimsAndFindSyscon(final String authorization, final String xLoginMode) {

        UserAuthClaimsDTO dto = parseUserJwtClaims(authorization, xLoginMode);

        // In mode "0" the login is the upper-cased tax code, so the lookup usually matches through
        // the tax code column.
        dto.setSyscon(getSysconFromLoginOrCf(dto.getLogin()));

        return dto;
    }


    //mapping LoA Toscana
    //LoA IN   --> Loa OUT
    //2        -->   3
    //3        -->   4
    //1        -->   2

    private String handleLoaToscana(final String authLevel, final boolean internal) {

        if(internal)
            return authLevel;

        if(StringUtils.isBlank(authLevel)) {
            return "2";
        }

        switch(authLevel) {
            case "2":
                return "3";
            case "3":
                return "4";
            case "1":
                return "2";
        }

        return "2";

    }

    /**
     * Internal tokens keep their provider; otherwise only the exact value "CieId" maps to "CIE",
     * and anything else, blank included, maps to "SPID".
     */
    private String handleProviderTypeToscana(final String providerType, final boolean internal) {

        if(internal)
            return providerType;

        if(StringUtils.isBlank(providerType)) {
            return "SPID";
        }


        if(providerType.equals("CieId"))
            return "CIE";


        return "SPID";

    }



    /**
     * Enabled only when the configured value is exactly "1"; blank, "true" or " 1" all leave
     * internal messaging disabled.
     */
    public boolean isMessaggisticaInternaEnabled() {

        String valore = wConfigManager.getConfigurationValue(VigilanzaSecurityConstants.CONFIGURAZIONE_MESSAGGISTICA_INTERNA);


        //se non e' valorizzato restituisco configurato ossia messaggistica disabilitata

        return StringUtils.isNotBlank(valore)  && "1".equals(valore) ;

    }

}
