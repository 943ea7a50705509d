-- Stand-in for the current Processing Option Analyzer, which is not here: a current-layout database
-- (cache tables named cache<id>ver/cache<id>data) with the columns the upgrade writes. Run with
-- Derby's ij, as README.md shows.
CREATE TABLE connectionsv2 (conn_name varchar(60) PRIMARY KEY, conn_env varchar(20), conn_server varchar(60),
    conn_userid varchar(20), conn_password varchar(60), conn_port int, conn_lastload timestamp,
    conn_lastsystem varchar(50), conn_objecttype int);
INSERT INTO connectionsv2 VALUES
    ('PO Test', 'PY920', 'e1test', 'JDE', 'secret2', 7001, NULL, NULL, 1),
    ('PO Dev', 'DV920', 'e1dev', 'JDE', 'secret3', 7001, '2024-07-01 09:00:00', '01', 1);
CREATE TABLE cachedatasets (cache_id bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    cache_connection varchar(60), cache_started timestamp, cache_systemcode varchar(50), cache_status int,
    cache_objecttype int, cache_duration bigint, cache_description varchar(255));
INSERT INTO cachedatasets (cache_connection, cache_started, cache_systemcode, cache_status, cache_objecttype,
    cache_duration, cache_description) VALUES
    ('PO Dev', '2024-07-01 09:00:00', '01', 1, 1, 15, 'PO Dev 07/01/2024 09:00:00');
CREATE TABLE cache_errors (err_id bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY, cache_id bigint,
    err_object varchar(10), err_version varchar(10), err_stage varchar(20), err_message varchar(500),
    err_timestamp timestamp);
