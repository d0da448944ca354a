/*
 * Pairs a login with its stored JWT string.
 */
package it.welneno.sicurezza.entity;

import lombok.Data;

@Data
public class WSsoJwtTokenDTO {

    private String login;
    private String jwtToken;
}
