/*
 * Stand-in for the exception of the outside crypto library, which no registry serves.
 */
package it.toscana.regione.sitat.service.authentication.utils.security;

public class CriptazioneException extends Exception {

    public CriptazioneException(final String message) {
        super(message);
    }
}
