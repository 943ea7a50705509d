/*
 * Shows the connections read by the previous step as a worksheet, one row per connection. The only
 * editable column is Migrate?, whose tick box works through each connection's included property,
 * so the tick is what getSelectedConnections and SummaryStep later read. Each cell enables its
 * tick box only when its row's connection is selectable, and removes the box entirely for the
 * other rows. The other columns are read-only text built by the column helper from a function of
 * the connection. onShow reloads the rows from the context every time the step appears.
 */
package com.galtavo.application.processingoptionupgrade.ui;

import com.galtavo.application.processingoptionupgrade.model.CacheTableInfo;
import com.galtavo.application.processingoptionupgrade.model.OldConnection;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Wizard step: the upgrade worksheet, one row per earlier-layout connection with what the
 * migration will do with it. Only new and cache-only connections can be ticked.
 */
public class ReviewConnectionsStep implements WizardStep {

    /**
     * Minute precision, used only by format for the Last Load column.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final TableView<OldConnection> table = new TableView<>();
    private final VBox root;

    public ReviewConnectionsStep() {
        // A TableView must be editable before any of its cells can edit. Editing is then turned
        // off per column in column and per cell in the tick-box factory.
        table.setEditable(true);

        TableColumn<OldConnection, Boolean> includeCol = new TableColumn<>("Migrate?");
        // The cell takes its value from the connection's included property, and that property is
        // what the tick box shows and changes.
        includeCol.setCellValueFactory(cd -> cd.getValue().includedProperty());
        includeCol.setCellFactory(col -> new CheckBoxTableCell<>() {
            @Override
            public void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused across rows, and the row or its item can be null for empty
                // filler rows. The row is therefore looked up again on every update, and a missing
                // connection counts as not selectable.
                OldConnection connection = getTableRow() == null ? null : getTableRow().getItem();
                boolean selectable = connection != null && connection.isSelectable();
                // Editability is set per cell, so a non-selectable connection cannot be toggled
                // even though the column and the table are editable.
                setEditable(selectable);
                // A connection that is skipped outright shows no tick box at all.
                if (!selectable) setGraphic(null);
            }
        });
        includeCol.setPrefWidth(70);

        // Cache Records is the number of cache records the connection holds. The ver/data column
        // comes from its cache-table info through tableRows.
        table.getColumns().setAll(includeCol,
                column("Connection", 120, OldConnection::getName),
                column("Last Load", 120, c -> format(c.getLastLoad())),
                column("Last System", 90, OldConnection::getLastSystem),
                column("Cache Records", 100, c -> String.valueOf(c.getCacheRows().size())),
                column("Cache Table Rows (ver/data)", 150, ReviewConnectionsStep::tableRows),
                column("Plan", 420, OldConnection::getPlan));

        root = new VBox(10,
                new Label("Upgrade worksheet (untick a connection to leave it in the earlier database):"),
                table);
        root.setPadding(new Insets(16));
        VBox.setVgrow(table, Priority.ALWAYS);
    }

    private static TableColumn<OldConnection, String> column(String title, double width,
                                                             Function<OldConnection, String> value) {
        TableColumn<OldConnection, String> column = new TableColumn<>(title);
        // The function runs each time a cell asks for its value and gives an unbound property. A
        // later change to the connection shows only when that cell is refreshed.
        column.setCellValueFactory(cd -> new SimpleStringProperty(value.apply(cd.getValue())));
        column.setPrefWidth(width);
        // Keeps these text columns read-only even though the table itself is editable.
        column.setEditable(false);
        return column;
    }

    private static String format(Timestamp time) {
        // A null timestamp shows as empty text. Any other timestamp is turned into a local
        // date-time and printed with FMT.
        return time == null ? "" : time.toLocalDateTime().format(FMT);
    }

    private static String tableRows(OldConnection connection) {
        CacheTableInfo info = connection.getCacheInfo();
        // Both null info and info whose found flag is false show "(no cache tables)". Otherwise
        // the two counts are joined, so 4 version rows and 12 data rows show as "4 / 12".
        return info == null || !info.found() ? "(no cache tables)" : info.versionRowCount() + " / " + info.dataRowCount();
    }

    @Override
    public Node getView() {
        return root;
    }

    @Override
    public String getTitle() {
        return "Review Connections";
    }

    @Override
    public void onShow(WizardContext ctx) {
        // A new list is built on each show, holding the same OldConnection objects the context
        // holds. Ticks changed here are therefore the ones later steps read.
        table.setItems(FXCollections.observableArrayList(ctx.getConnections()));
    }
}
