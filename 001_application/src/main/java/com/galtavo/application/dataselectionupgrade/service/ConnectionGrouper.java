package com.galtavo.application.dataselectionupgrade.service;

import com.galtavo.application.dataselectionupgrade.model.GroupMember;
import com.galtavo.application.dataselectionupgrade.model.MergeGroup;
import com.galtavo.application.dataselectionupgrade.model.OldConnection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups parsed {@link OldConnection}s by their group key into {@link MergeGroup}s and
 * assigns each a default target name. Single-member groups are still returned as-is.
 *
 * <p>Groups are sorted alphabetically (case-insensitive) by their default target name
 * {@code <server>_<env>_<userId>}; members keep their input order.
 */
public class ConnectionGrouper {

    public List<MergeGroup> group(List<OldConnection> connections) {
        // Insertion order keeps groups and members in first-seen order. A group's server, port,
        // user and environment come from the first connection with that key.
        Map<String, MergeGroup> byKey = new LinkedHashMap<>();
        for (OldConnection connection : connections) {
            String key = connection.groupKey();
            MergeGroup group = byKey.computeIfAbsent(key,
                    k -> new MergeGroup(connection.getServer(), connection.getPort(),
                            connection.getUserId(), connection.getEnvironment()));
            group.getMembers().add(new GroupMember(connection));
        }

        List<MergeGroup> groups = new ArrayList<>(byKey.values());
        // Names must be set before sorting because the comparator reads them. List.sort is stable,
        // so groups with equal names keep first-seen order.
        for (MergeGroup group : groups) {
            group.setTargetName(MergeGroup.defaultTargetName(group.getServer(),
                    group.getEnvironment(), group.getUserId()));
        }
        // Sort the groups alphabetically by their default name.
        groups.sort(Comparator.comparing(MergeGroup::getTargetName, String.CASE_INSENSITIVE_ORDER));
        return groups;
    }
}
