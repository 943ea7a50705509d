package com.galtavo.application.dataselectionupgrade.model;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A set of old connections sharing the same (env, server, userId) that will be merged into one
 * new connection. The target name can be changed after it has been defaulted.
 */
public class MergeGroup {

    public static final int CONN_TYPE_E1_XML = 0;

    private final String server;

    private final Integer port;

    private final String userId;

    private final String environment;

    /**
     * Each member has its own include flag, separate from the group-level flag below.
     */
    private final ObservableList<GroupMember> members = FXCollections.observableArrayList();

    private final StringProperty targetName = new SimpleStringProperty();

    /** Whether this group is part of the run (unchecked = skipped / left in the source DB). */
    private final BooleanProperty included = new SimpleBooleanProperty(true);

    public MergeGroup(String server, Integer port, String userId, String environment) {
        this.server = server;
        this.port = port;
        this.userId = userId;
        this.environment = environment;
    }

    public String getServer() {
        return server;
    }

    public Integer getPort() {
        return port;
    }

    public String getUserId() {
        return userId;
    }

    public String getEnvironment() {
        return environment;
    }

    public ObservableList<GroupMember> getMembers() {
        return members;
    }

    /** Members that are actually checked for inclusion. */
    public List<OldConnection> getIncludedConnections() {
        List<OldConnection> result = new ArrayList<>();
        for (GroupMember member : members) {
            if (member.isIncluded()) {
                result.add(member.getConnection());
            }
        }
        return result;
    }

    public String getTargetName() {
        return targetName.get();
    }

    public void setTargetName(String value) {
        targetName.set(value);
    }

    public StringProperty targetNameProperty() {
        return targetName;
    }

    public boolean isIncluded() {
        return included.get();
    }

    public void setIncluded(boolean value) {
        included.set(value);
    }

    public BooleanProperty includedProperty() {
        return included;
    }

    /** Default new-connection name: {@code <server>_<env>_<userId>}. */
    public static String defaultTargetName(String server, String environment, String userId) {
        return safe(server) + "_" + safe(environment) + "_" + safe(userId);
    }

    /** Null-safe segment: a null or blank value becomes {@code UNKNOWN}. */
    private static String safe(String value) {
        // A null and a blank value both become UNKNOWN, so they yield the same name segment.
        return (value == null || value.isBlank()) ? "UNKNOWN" : value.trim();
    }
}
