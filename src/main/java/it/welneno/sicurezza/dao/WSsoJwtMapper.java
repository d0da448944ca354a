/*
 * Reads the token stored for a login in w_sso_jwt_token; the login must match exactly as stored,
 * and null comes back when no row exists.
 */
package it.welneno.sicurezza.dao;

import it.welneno.sicurezza.entity.WSsoJwtTokenDTO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface WSsoJwtMapper {

    @Select("SELECT login, jwt_token FROM w_sso_jwt_token WHERE login = #{login}")
    WSsoJwtTokenDTO findById(String login);
}
