/*
 * User data in a view shape: flags as booleans, plus the name, deletable and internal fields that
 * User lacks.
 */
package it.welneno.sicurezza.entity;

import java.util.Date;

import lombok.Data;

@Data
public class UserDTO {

    private Long syscon;
    private String username;
    private String codiceFiscale;
    private String nome;
    private String cognome;
    private String email;
    /**
     * Primitive flags default to false when unset.
     */
    private boolean ldap;
    private boolean disabilitato;
    private String ufficioAppartenenza;
    private String categoria;
    private Date dataScadenzaAccount;
    private Date dataUltimoAccesso;
    private String sysab3;
    private boolean deletable;
    private boolean internal;
}
