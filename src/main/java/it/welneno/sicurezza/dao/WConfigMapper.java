/*
 * MyBatis lookup of one w_config value by codapp and key, null when absent.
 */
package it.welneno.sicurezza.dao;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface WConfigMapper {

    @Select("SELECT valore FROM w_config WHERE codapp = #{codapp} AND chiave = #{chiave}")
    String getValore(String codapp, String chiave);
}
