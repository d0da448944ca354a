/*
 * String keys shared by the security code: JWT claim names read under login mode "0" and under
 * every other login mode, the claim that marks an internal token, configuration code prefixes and
 * the internal messaging configuration key.
 */
package it.welneno.sicurezza;

public class VigilanzaSecurityConstants {

    /**
     * Only this exact value selects the mode "0" claim set; any other mode string, null included,
     * uses the LOGIN_MODE_OTHERS claims.
     */
    public static final String LOGIN_MODE_0 = "0";


    public static final String LOGIN_MODE_0_CF = "preferred_username";
    public static final String LOGIN_MODE_0_AUTH_TYPE = "auth_type";
    public static final String LOGIN_MODE_0_AUTH_LEVEL = "auth_level";


    public static final String LOGIN_MODE_OTHERS_LOGIN = "USER_LOGIN";
    public static final String LOGIN_MODE_OTHERS_CF = "USER_CF";
    public static final String LOGIN_MODE_OTHERS_USER_LOA = "USER_LOA";
    public static final String LOGIN_MODE_OTHERS_USER_IDP_TYPE = "USER_IDP_TYPE";

    public static final String INTERNAL_TOKEN = "internal";

    public static final String W_CONFIG_COD_APP_STANDARD="W_";
    public static final String W_CONFIG_COD_APP_GENE_STANDARD="G_";

    public static final String CONFIGURAZIONE_MESSAGGISTICA_INTERNA = "messaggi.interni.abilitati";

}
