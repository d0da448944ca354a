/*
 * Reads a configuration value from w_config, looking first under the standard codapp and falling
 * back to the general one.
 */
package it.welneno.sicurezza.bl;

import it.welneno.sicurezza.VigilanzaSecurityConstants;
import it.welneno.sicurezza.dao.WConfigMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WConfigManager {

    @Autowired
    private WConfigMapper wConfigMapper;

    /**
     * The value of chiave under the standard codapp, else under the general one.
     */
    public String getConfigurationValue(final String chiave) {
        String valore = wConfigMapper.getValore(VigilanzaSecurityConstants.W_CONFIG_COD_APP_STANDARD, chiave);
        // Only a missing row gives null and triggers the fallback; if neither codapp has the key,
        // null is returned.
        if(valore == null) {
            valore = wConfigMapper.getValore(VigilanzaSecurityConstants.W_CONFIG_COD_APP_GENE_STANDARD, chiave);
        }
        return valore;
    }
}
