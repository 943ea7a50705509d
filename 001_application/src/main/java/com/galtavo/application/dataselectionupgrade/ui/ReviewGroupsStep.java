/*
 * Lets the user review and edit the merge groups held in the wizard context before migration. The
 * upper table edits each group in place through its included and target-name properties, and
 * selecting a group shows that group's own member list in the lower table. Moving a member out
 * removes it from its group and adds a new single-member group, with a name made unique against
 * all groups, to both the context list and the table's separate copy. Validation looks only at
 * checked groups and requires a non-blank name, unique after trimming and upper-casing, and at
 * least one included connection.
 */
package com.galtavo.application.dataselectionupgrade.ui;

import com.galtavo.application.dataselectionupgrade.model.CacheTableInfo;
import com.galtavo.application.dataselectionupgrade.model.GroupMember;
import com.galtavo.application.dataselectionupgrade.model.MergeGroup;
import com.galtavo.application.dataselectionupgrade.model.OldConnection;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Wizard step: shows the proposed merge groups for review, lets the user
 * rename the target connection, uncheck a group that shouldn't migrate at
 * all, and move a member out into its own one-member group.
 */
public class ReviewGroupsStep implements WizardStep {

	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private final TableView<MergeGroup> groupsTable = new TableView<>();
	private final TableView<GroupMember> membersTable = new TableView<>();
	private final Label statusLabel = new Label();
	private final VBox root;
	/**
	 * Set in onShow and read by moveSelectedMemberOut and uniqueName, so both rely on the step
	 * having been shown first.
	 */
	private WizardContext context;

	public ReviewGroupsStep() {
		buildGroupsTable();
		buildMembersTable();

		Button moveOutButton = new Button("Move Selected Member to Its Own Group");
		moveOutButton.setOnAction(e -> moveSelectedMemberOut());

		statusLabel.setWrapText(true);
		statusLabel.setStyle("-fx-text-fill: #b00020;");

		root = new VBox(10,
				new Label("Proposed merge groups (uncheck a group to skip it; rename as needed):"),
				groupsTable,
				new Label("Members of the selected group:"),
				membersTable,
				moveOutButton,
				statusLabel);
		root.setPadding(new Insets(16));
		VBox.setVgrow(groupsTable, Priority.ALWAYS);
		VBox.setVgrow(membersTable, Priority.SOMETIMES);
	}

	private void buildGroupsTable() {
		groupsTable.setEditable(true);
		groupsTable.setPrefHeight(220);

		TableColumn<MergeGroup, Boolean> includeCol = new TableColumn<>("Migrate?");
		// Bound directly to the group's property, so ticking the box changes the group itself.
		includeCol.setCellValueFactory(cd -> cd.getValue().includedProperty());
		includeCol.setCellFactory(CheckBoxTableCell.forTableColumn(includeCol));
		includeCol.setEditable(true);
		includeCol.setPrefWidth(70);

		TableColumn<MergeGroup, String> nameCol = new TableColumn<>("Target Connection Name");
		// Backed by the group's own property, so a committed edit in the text cell writes the new
		// name into the group.
		nameCol.setCellValueFactory(cd -> cd.getValue().targetNameProperty());
		nameCol.setCellFactory(TextFieldTableCell.forTableColumn());
		nameCol.setEditable(true);
		nameCol.setPrefWidth(220);

		TableColumn<MergeGroup, String> serverCol = new TableColumn<>("Server");
		serverCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getServer()));
		serverCol.setPrefWidth(130);

		TableColumn<MergeGroup, String> portCol = new TableColumn<>("Port");
		portCol.setCellValueFactory(cd -> new SimpleStringProperty(
				cd.getValue().getPort() == null ? "" : String.valueOf(cd.getValue().getPort())));
		portCol.setPrefWidth(60);

		TableColumn<MergeGroup, String> userCol = new TableColumn<>("User");
		userCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getUserId()));
		userCol.setPrefWidth(110);

		TableColumn<MergeGroup, String> envCol = new TableColumn<>("Environment");
		envCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getEnvironment()));
		envCol.setPrefWidth(100);

		TableColumn<MergeGroup, Number> countCol = new TableColumn<>("Members");
		// A fresh property on each cell request, not tied to the member list; the table has to be
		// refreshed to show new counts after a move.
		countCol.setCellValueFactory(cd -> new SimpleIntegerProperty(cd.getValue().getMembers().size()));
		countCol.setPrefWidth(80);

		groupsTable.getColumns().setAll(includeCol, nameCol, serverCol, portCol, userCol, envCol, countCol);

		// The members table shows the group's own list rather than a copy, so removals from it
		// appear at once; with no selection it gets an empty list.
		groupsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldGroup, newGroup) ->
				membersTable.setItems(newGroup == null ? FXCollections.observableArrayList() : newGroup.getMembers()));
	}

	private void buildMembersTable() {
		membersTable.setPrefHeight(160);

		TableColumn<GroupMember, String> nameCol = new TableColumn<>("Legacy Connection Name");
		nameCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getConnection().getName()));
		nameCol.setPrefWidth(220);

		TableColumn<GroupMember, String> lastLoadCol = new TableColumn<>("Last Load");
		lastLoadCol.setCellValueFactory(cd -> {
			LocalDateTime d = cd.getValue().getConnection().getLastLoad();
			return new SimpleStringProperty(d == null ? "" : d.format(FMT));
		});
		lastLoadCol.setPrefWidth(150);

		TableColumn<GroupMember, String> lastSystemCol = new TableColumn<>("Last System Code(s)");
		lastSystemCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getConnection().getLastSystem()));
		lastSystemCol.setPrefWidth(150);

		TableColumn<GroupMember, String> cacheCol = new TableColumn<>("Cache Data Found?");
		cacheCol.setCellValueFactory(cd -> {
			CacheTableInfo info = cd.getValue().getConnection().getCacheInfo();
			// Both null info and info that was not found display as No.
			return new SimpleStringProperty(info != null && info.isFound() ? "Yes" : "No");
		});
		cacheCol.setPrefWidth(130);

		membersTable.getColumns().setAll(nameCol, lastLoadCol, lastSystemCol, cacheCol);
	}

	private void moveSelectedMemberOut() {
		statusLabel.setText("");
		MergeGroup fromGroup = groupsTable.getSelectionModel().getSelectedItem();
		GroupMember member = membersTable.getSelectionModel().getSelectedItem();
		if (fromGroup == null || member == null) {
			statusLabel.setText("Select a group and one of its members first.");
			return;
		}
		// The last member of a group can't be moved out, because that would leave the original
		// group empty.
		if (fromGroup.getMembers().size() <= 1) {
			statusLabel.setText("This group only has one member already.");
			return;
		}
		fromGroup.getMembers().remove(member);
		OldConnection connection = member.getConnection();
		// The new group takes its server, port, user and environment from the moved connection
		// itself.
		MergeGroup soloGroup = new MergeGroup(connection.getServer(), connection.getPort(),
				connection.getUserId(), connection.getEnvironment());
		soloGroup.getMembers().add(member);
		// The name is made unique before the new group is added to the context, so it is compared
		// only against the other groups' names.
		soloGroup.setTargetName(uniqueName(MergeGroup.defaultTargetName(
				connection.getServer(), connection.getEnvironment(), connection.getUserId())));
		context.getGroups().add(soloGroup);
		// the table holds its own copy of the group list
		groupsTable.getItems().add(soloGroup);
		// Needed so the Members count of the source group is recomputed.
		groupsTable.refresh();
		membersTable.setItems(fromGroup.getMembers());
	}

	/**
	 * Appends _2, _3, ... until no existing target name matches after trimming and upper-casing,
	 * as validate compares them. For example, with "srv" and "SRV_2" taken, "SRV_3" is returned.
	 */
	private String uniqueName(String base) {
		// Every group counts here, unchecked ones included, so the name stays unique even if a
		// skipped group is checked again later.
		Set<String> existing = new HashSet<>();
		for (MergeGroup g : context.getGroups()) {
			existing.add(g.getTargetName().trim().toUpperCase());
		}
		String candidate = base;
		int suffix = 2;
		while (existing.contains(candidate.toUpperCase())) {
			// Suffixes start at 2 and go up by one each time a candidate is already taken.
			candidate = base + "_" + suffix++;
		}
		return candidate;
	}

	@Override
	public Node getView() {
		return root;
	}

	@Override
	public String getTitle() {
		return "Review Merge Groups";
	}

	@Override
	public void onShow(WizardContext ctx) {
		this.context = ctx;
		statusLabel.setText("");
		// This is a copy of the context's list, so any group added later must go into both lists.
		groupsTable.setItems(FXCollections.observableArrayList(ctx.getGroups()));
		// The reset items leave no group selected, so the members table starts empty.
		membersTable.setItems(FXCollections.observableArrayList());
	}

	/**
	 * Returns the first problem found as a message, or null when every checked group passes;
	 * unchecked groups are not examined.
	 */
	@Override
	public String validate(WizardContext ctx) {
		Set<String> seen = new HashSet<>();
		for (MergeGroup group : ctx.getGroups()) {
			if (!group.isIncluded()) {
				continue;
			}
			String name = group.getTargetName();
			if (name == null || name.isBlank()) {
				return "Every group you're migrating needs a target connection name.";
			}
			// Names are compared trimmed and upper-cased, so " Prod" and "PROD" count as the same
			// name.
			if (!seen.add(name.trim().toUpperCase())) {
				return "Two groups both target the connection name '" + name + "'. Names must be unique.";
			}
			// Looks at the group's included connections rather than its raw member list.
			if (group.getIncludedConnections().isEmpty()) {
				return "Group '" + name + "' has no members left — uncheck it or move a member back in.";
			}
		}
		return null;
	}
}
