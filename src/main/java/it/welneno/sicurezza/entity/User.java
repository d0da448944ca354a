/*
 * A row of utenti as MyBatis maps it, with flags kept in their stored column types.
 */
package it.welneno.sicurezza.entity;

import java.util.Date;

import lombok.Data;

@Data
public class User {

    private Long syscon;
    private String login;
    private String codiceFiscale;
    private String sysute;
    private String email;
    /**
     * Stored as a number here, while UserDTO holds ldap and disabilitato as booleans.
     */
    private Integer ldap;
    private String disabilitato;
    private String ufficioAppartenenza;
    private String categoria;
    private Date dataScadenzaAccount;
    private Date dataUltimoAccesso;
    private String sysab3;
}
