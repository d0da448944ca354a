/*
 * Signals that a token was rejected as not valid.
 */
package it.welneno.autenticazione.exceptions;

public class TokenInvalidException extends Exception {

    public TokenInvalidException(final String message) {
        super(message);
    }
}
