/*
 * Stand-in for the factory of the outside crypto library, which no registry serves. Its "LEG"
 * cipher is its own: a stored value is the Base64 of the plain bytes, byte i XOR-ed with
 * (0x5A + 7 * i) & 0xFF. Mode 1 decrypts a stored value back to the plain bytes.
 */
package it.toscana.regione.sitat.service.authentication.utils.security;

import java.util.Base64;

public final class FactoryCriptazioneByte {

    private static final String LEG = "LEG";

    private static final short DECRIPTA = 1;

    private FactoryCriptazioneByte() {
    }

    public static ICriptazioneByte getInstance(final String tipo, final byte[] dato, final short modo) throws CriptazioneException {
        if(!LEG.equals(tipo) || modo != DECRIPTA) {
            throw new CriptazioneException("Criptazione non gestita: " + tipo + ", modo " + modo);
        }
        byte[] chiaro;
        try {
            chiaro = Base64.getDecoder().decode(dato);
        } catch (IllegalArgumentException e) {
            throw new CriptazioneException("Dato non decifrabile");
        }
        for(int i = 0; i < chiaro.length; i++) {
            chiaro[i] ^= (byte) (0x5A + 7 * i);
        }
        return () -> chiaro;
    }
}
