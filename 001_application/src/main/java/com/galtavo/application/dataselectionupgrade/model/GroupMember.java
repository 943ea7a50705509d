package com.galtavo.application.dataselectionupgrade.model;

/**
 * One legacy connection inside a {@link MergeGroup}, with its own include flag; a member starts
 * included.
 */
public class GroupMember {

    private final OldConnection connection;

    private final boolean included = true;

    public GroupMember(OldConnection connection) {
        this.connection = connection;
    }

    public OldConnection getConnection() {
        return connection;
    }

    public boolean isIncluded() {
        return included;
    }
}
