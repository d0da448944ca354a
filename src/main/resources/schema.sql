CREATE TABLE w_config (
    codapp VARCHAR NOT NULL,
    chiave VARCHAR NOT NULL,
    valore VARCHAR,
    PRIMARY KEY (codapp, chiave)
);

CREATE TABLE utenti (
    syscon BIGINT PRIMARY KEY,
    login VARCHAR NOT NULL,
    codice_fiscale VARCHAR,
    sysute VARCHAR,
    email VARCHAR,
    ldap INTEGER,
    disabilitato VARCHAR,
    ufficio_appartenenza VARCHAR,
    categoria VARCHAR,
    data_scadenza_account TIMESTAMP,
    data_ultimo_accesso TIMESTAMP,
    sysab3 VARCHAR
);

CREATE TABLE w_sso_jwt_token (
    login VARCHAR PRIMARY KEY,
    jwt_token VARCHAR NOT NULL
);
