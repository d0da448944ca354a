/*
 * Identity claims read from a JWT, with the syscon added after a user lookup.
 */
package it.welneno.sicurezza.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@AllArgsConstructor
public class UserAuthClaimsDTO {

    private String login;
    private String cf;
    private String loa;
    private String idp;
    @Setter
    private Long syscon;
}
