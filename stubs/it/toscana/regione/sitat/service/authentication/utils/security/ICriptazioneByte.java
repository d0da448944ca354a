/*
 * Stand-in for the interface of the outside crypto library, which no registry serves.
 */
package it.toscana.regione.sitat.service.authentication.utils.security;

public interface ICriptazioneByte {

    byte[] getDatoNonCifrato();
}
