/*
 * Command-line run against a real token. It boots the full Spring context and runs the token
 * check, then parses the claims and prints them together with the resolved syscon and the
 * internal-messaging flag.
 */
package it.welneno.sicurezza;

import it.welneno.sicurezza.bl.UserManager;
import it.welneno.sicurezza.entity.UserAuthClaimsDTO;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The caller's part: java Example TOKEN MODE [true], true checking the token for publication.
 */
@SpringBootApplication
public class Example {

    public static void main(final String[] args) throws Exception {
        UserManager userManager = SpringApplication.run(Example.class).getBean(UserManager.class);
        String token = args[0];
        String loginMode = args[1];
        // A third argument counts only when it parses as true, ignoring case. The check runs
        // first, so an invalid token throws before anything is printed.
        userManager.executeCheckToken(token, loginMode, args.length > 2 && Boolean.parseBoolean(args[2]));

        UserAuthClaimsDTO claims = userManager.parseUserJwtClaimsAndFindSyscon("Bearer " + token, loginMode);
        System.out.println("login: " + claims.getLogin());
        System.out.println("cf: " + claims.getCf());
        System.out.println("loa: " + claims.getLoa());
        System.out.println("idp: " + claims.getIdp());
        System.out.println("syscon: " + claims.getSyscon());
        System.out.println("messaggistica interna: " + userManager.isMessaggisticaInternaEnabled());
    }
}
