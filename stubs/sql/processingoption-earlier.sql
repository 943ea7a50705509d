-- Stand-in for the earlier Processing Option Analyzer, which is not here: an earlier-layout database
-- (cache tables named after each connection) with the columns the upgrade reads. Run with Derby's
-- ij, as README.md shows.
CREATE TABLE connectionsv2 (conn_name varchar(60) PRIMARY KEY, conn_env varchar(20), conn_server varchar(60),
    conn_userid varchar(20), conn_password varchar(60), conn_port int, conn_lastload timestamp,
    conn_lastsystem varchar(50), conn_objecttype int);
INSERT INTO connectionsv2 VALUES
    ('PO Prod', 'PD920', 'e1prod', 'JDE', 'secret1', 7001, '2024-06-01 09:00:00', '42', 1),
    ('PO Test', 'PY920', 'e1test', 'JDE', 'secret2', 7001, '2024-03-01 09:00:00', '09', 1),
    ('PO Dev', 'DV920', 'e1dev', 'JDE', 'secret3', 7001, NULL, NULL, 1);
CREATE TABLE cachedatasets (cache_id bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    cache_connection varchar(60), cache_started timestamp, cache_systemcode varchar(50), cache_status int,
    cache_objecttype int, cache_duration bigint);
INSERT INTO cachedatasets (cache_connection, cache_started, cache_systemcode, cache_status, cache_objecttype,
    cache_duration) VALUES
    ('PO Prod', '2024-05-01 09:00:00', '42', 1, 1, 120),
    ('PO Prod', '2024-06-01 09:00:00', '42', 2, 1, NULL),
    ('PO Test', '2024-03-01 09:00:00', '09', 3, 1, 30),
    ('PO Gone', '2023-01-01 09:00:00', '01', 1, 1, 10);
CREATE TABLE cache_errors (err_id bigint GENERATED ALWAYS AS IDENTITY PRIMARY KEY, cache_id bigint,
    err_object varchar(10), err_version varchar(10), err_stage varchar(20), err_message varchar(500),
    err_timestamp timestamp);
INSERT INTO cache_errors (cache_id, err_object, err_version, err_stage, err_message, err_timestamp) VALUES
    (2, 'R42800', 'ZJDE0002', 'LOAD', 'Version not found', '2024-06-01 09:01:00');
CREATE TABLE POProdver (ver_object varchar(10), ver_name varchar(60), ver_version varchar(10),
    ver_description varchar(60), ver_systemcode varchar(5), ver_lastmoduser varchar(10), ver_lastmoddate date,
    ver_error int, PRIMARY KEY (ver_object, ver_version));
INSERT INTO POProdver VALUES
    ('R42565', 'Invoice Print', 'ZJDE0001', 'Invoice Print', '42', 'JDE', '2024-05-30', NULL);
CREATE TABLE POProddata (data_object varchar(10), data_version varchar(10), data_fieldnumber int,
    data_counter int, data_type int, data_comment varchar(5000), data_valuestring varchar(500),
    data_potext varchar(5000), data_tabtitle varchar(50), data_tabitemnumber int, data_template varchar(10),
    data_tabnumber int, PRIMARY KEY (data_object, data_version, data_fieldnumber));
INSERT INTO POProddata VALUES
    ('R42565', 'ZJDE0001', 1, 1, 1, 'Print mode', '1', 'Enter 1 to print', 'Process', 1, 'T42565', 1),
    ('R42565', 'ZJDE0001', 2, 2, 1, NULL, '', 'Enter a date', 'Defaults', 1, 'T42565', 2);
