/*
 * Carries one legacy connection as plain mutable fields, filled one by one through setters,
 * together with what was found of its cache tables. groupKey combines environment, server and user
 * id into the key that decides which connections end up merged into the same MergeGroup.
 */
package com.galtavo.application.dataselectionupgrade.model;

import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * One connectionsv2 row of the legacy data selection database, with what was found of its cache
 * tables.
 */
public class OldConnection {

    private String name;

    private String environment;

    private String server;

    private String userId;

    private String password;

    /**
     * Boxed so a connection without a port keeps null rather than zero.
     */
    private Integer port;

    private LocalDateTime lastLoad;

    private String lastSystem;

    /**
     * Null until setCacheInfo is called.
     */
    private CacheTableInfo cacheInfo;

    /**
     * Connections with the same environment, server and user id share a key and are merged into
     * one {@link MergeGroup}.
     */
    public String groupKey() {
        // List.toString joins the three values in brackets, so environment E1, server S1 and user
        // U1 give "[E1, S1, U1]"; a null part prints as null and letter case matters, so "e1" and
        // "E1" give different keys.
        return Arrays.asList(environment, server, userId).toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public LocalDateTime getLastLoad() {
        return lastLoad;
    }

    public void setLastLoad(LocalDateTime lastLoad) {
        this.lastLoad = lastLoad;
    }

    public String getLastSystem() {
        return lastSystem;
    }

    public void setLastSystem(String lastSystem) {
        this.lastSystem = lastSystem;
    }

    public CacheTableInfo getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheInfo(CacheTableInfo cacheInfo) {
        this.cacheInfo = cacheInfo;
    }
}
