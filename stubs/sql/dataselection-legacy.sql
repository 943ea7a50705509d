-- Stand-in for the legacy data selection analyzer, which is not here: a legacy database with the
-- columns the upgrade reads. Run with Derby's ij, as README.md shows.
CREATE TABLE connectionsv2 (conn_name varchar(60) PRIMARY KEY, conn_env varchar(20), conn_server varchar(60),
    conn_userid varchar(20), conn_password varchar(60), conn_port int, conn_lastload timestamp,
    conn_lastsystem varchar(50));
INSERT INTO connectionsv2 VALUES
    ('Prod Sales', 'PD920', 'e1prod', 'JDE', 'secret1', 7001, '2024-05-01 10:30:00', '42'),
    ('Prod Finance', 'PD920', 'e1prod', 'JDE', 'secret2', 7001, '2024-06-15 08:00:00', '09'),
    ('Test Ops', 'PY920', 'e1test', 'OPS', 'secret3', NULL, NULL, NULL);
CREATE TABLE ProdSalesver (ver_object varchar(10), ver_name varchar(60), ver_version varchar(10),
    ver_description varchar(60), ver_systemcode varchar(5), ver_lastmoduser varchar(10), ver_lastmoddate date,
    ver_error int, PRIMARY KEY (ver_object, ver_version));
INSERT INTO ProdSalesver VALUES
    ('R42565', 'Invoice Print', 'ZJDE0001', 'Invoice Print', '42', 'JDE', '2024-04-30', 0),
    ('R42800', 'Sales Update', 'ZJDE0001', 'Sales Update', '42', 'JDE', '2024-04-30', NULL);
CREATE TABLE ProdSalesdata (data_object varchar(10), data_version varchar(10), data_row int,
    data_dseltext varchar(5000), PRIMARY KEY (data_object, data_version, data_row));
INSERT INTO ProdSalesdata VALUES
    ('R42565', 'ZJDE0001', 0, 'BC Order Type (F4211)                                "SO"'),
    ('R42565', 'ZJDE0001', 1, 'BC Amount (F4211) GR <Zero>'),
    ('R42800', 'ZJDE0001', 0, 'No Data Selection');
