/*
 * MyBatis queries on utenti, plus a w_config lookup, returning single rows or scalar columns.
 */
package it.welneno.sicurezza.dao;

import it.welneno.sicurezza.entity.User;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface UserMapper {

    @Select("SELECT valore FROM w_config WHERE codapp = #{codapp} AND chiave = #{chiave}")
    String getCipherKey(String codapp, String chiave);

    /**
     * The column is upper-cased but the parameter is not, so callers must pass the login already
     * in upper case; no row gives null.
     */
    @Select("SELECT * FROM utenti WHERE UPPER(login) = #{login}")
    User findUserByLoginIgnoreCase(String login);

    @Select("SELECT syscon FROM utenti WHERE UPPER(login) = #{login}")
    Long getSysconFromLogin(String login);

    @Select("SELECT syscon FROM utenti WHERE UPPER(codice_fiscale) = #{cf}")
    Long getSysconFromSysCf(String cf);

    @Select("SELECT codice_fiscale FROM utenti WHERE syscon = #{syscon}")
    String getCfFromSyscon(Long syscon);
}
