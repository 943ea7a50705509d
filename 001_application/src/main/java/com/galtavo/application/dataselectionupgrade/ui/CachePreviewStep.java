/*
 * Builds a read-only table with one row per included legacy connection of each included merge
 * group, showing the cache table prefix, row counts and last load time from that connection's
 * cache info. The rows are rebuilt from the wizard context every time the step is shown, so
 * renames, unchecked groups and moved members from earlier steps appear here. A summary label
 * below the table counts the connections with and without cache data.
 */
package com.galtavo.application.dataselectionupgrade.ui;

import com.galtavo.application.dataselectionupgrade.model.CacheTableInfo;
import com.galtavo.application.dataselectionupgrade.model.MergeGroup;
import com.galtavo.application.dataselectionupgrade.model.OldConnection;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Wizard step: shows, per included legacy connection, what was found in its
 * cache tables before the migration runs.
 */
public class CachePreviewStep implements WizardStep {

	/**
	 * Minute precision, so seconds are dropped from the last-load times shown in the table.
	 */
	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	/**
	 * Flattened snapshot of one connection for display; the counts are plain ints, so the table
	 * does not follow later changes to the cache info.
	 */
	private record PreviewRow(String targetName, String legacyName, String prefix, int verRows, int dataRows, String lastLoad) {
	}

	private final TableView<PreviewRow> table = new TableView<>();
	private final Label summaryLabel = new Label();
	private final VBox root;

	public CachePreviewStep() {
		TableColumn<PreviewRow, String> groupCol = new TableColumn<>("Target Connection");
		groupCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().targetName()));
		groupCol.setPrefWidth(200);

		TableColumn<PreviewRow, String> legacyCol = new TableColumn<>("Legacy Connection");
		legacyCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().legacyName()));
		legacyCol.setPrefWidth(180);

		TableColumn<PreviewRow, String> tableCol = new TableColumn<>("Cache Table Prefix");
		tableCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().prefix()));
		tableCol.setPrefWidth(150);

		TableColumn<PreviewRow, String> verCol = new TableColumn<>("Object/Version Rows");
		verCol.setCellValueFactory(cd -> new SimpleStringProperty(String.valueOf(cd.getValue().verRows())));
		verCol.setPrefWidth(140);

		TableColumn<PreviewRow, String> dataCol = new TableColumn<>("Data Selection Rows");
		dataCol.setCellValueFactory(cd -> new SimpleStringProperty(String.valueOf(cd.getValue().dataRows())));
		dataCol.setPrefWidth(140);

		TableColumn<PreviewRow, String> lastLoadCol = new TableColumn<>("Last Load");
		lastLoadCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().lastLoad()));
		lastLoadCol.setPrefWidth(150);

		table.getColumns().setAll(groupCol, legacyCol, tableCol, verCol, dataCol, lastLoadCol);
		table.setPrefHeight(400);

		root = new VBox(10,
				new Label("Cache data that will be copied into the destination database:"),
				table, summaryLabel);
		root.setPadding(new Insets(16));
		VBox.setVgrow(table, Priority.ALWAYS);
	}

	@Override
	public Node getView() {
		return root;
	}

	@Override
	public String getTitle() {
		return "Cache Data Preview";
	}

	@Override
	public void onShow(WizardContext ctx) {
		List<PreviewRow> rows = new ArrayList<>();
		// Counts connections whose cache info is null or not found; the number with data is then
		// the total row count minus this.
		int noCache = 0;
		for (MergeGroup group : ctx.getGroups()) {
			// Unchecked groups are skipped entirely, and within a group only its included
			// connections are listed.
			if (!group.isIncluded()) continue;
			for (OldConnection member : group.getIncludedConnections()) {
				CacheTableInfo info = member.getCacheInfo();
				String lastLoad = member.getLastLoad() == null ? "" : member.getLastLoad().format(FMT);
				// Missing and not-found cache info are treated alike: the connection still gets a
				// row, with a placeholder prefix and zero counts.
				if (info == null || !info.isFound()) {
					rows.add(new PreviewRow(group.getTargetName(), member.getName(), "(no cache data found)", 0, 0, lastLoad));
					noCache++;
				} else {
					rows.add(new PreviewRow(group.getTargetName(), member.getName(), info.getTablePrefix(),
							info.getVersionRowCount(), info.getDataRowCount(), lastLoad));
				}
			}
		}
		table.setItems(FXCollections.observableArrayList(rows));
		// For example, 5 rows with 2 lacking cache data read "5 legacy connection(s) reviewed; 3
		// have cache data to copy, 2 have none."
		summaryLabel.setText(rows.size() + " legacy connection(s) reviewed; " + (rows.size() - noCache)
				+ " have cache data to copy, " + noCache + " have none.");
	}
}
