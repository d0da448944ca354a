-- The plain key of LEG value below is chiave-di-prova-dei-token-jwt-sicurezza
INSERT INTO w_config (codapp, chiave, valore) VALUES
    ('VIG', 'it.maggioli.eldasoft.wslogin.jwtKey', 'OQkBDgAYqe/7tNDVwcPd7q60sfKSgp+ebCR6YGoIX1pZNDoqLCcF'),
    ('G_', 'messaggi.interni.abilitati', '1');

INSERT INTO utenti (syscon, login, codice_fiscale, sysute) VALUES
    (1, 'mrossi', 'rssmra80a01h501u', 'Mario Rossi'),
    (2, 'gbianchi', NULL, 'Giulia Bianchi'),
    (48, 'admin', 'DMNMNS70A01D612X', 'Amministratore');
