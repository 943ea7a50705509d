/*
 * Mutable holder that every wizard step receives, carrying the shared database and service objects
 * plus the data each step produces for later steps. The service fields are created once with the
 * context and never replaced. The folders, read connections, merge groups and results start null
 * and are filled through setters as the user advances. Getters return the stored lists themselves,
 * so a step that changes a list changes what later steps see.
 */
package com.galtavo.application.dataselectionupgrade.ui;

import com.galtavo.application.dataselectionupgrade.db.DestDbWriter;
import com.galtavo.application.dataselectionupgrade.db.SourceDbReader;
import com.galtavo.application.dataselectionupgrade.model.MergeGroup;
import com.galtavo.application.dataselectionupgrade.model.MigrationResult;
import com.galtavo.application.dataselectionupgrade.model.OldConnection;
import com.galtavo.application.dataselectionupgrade.service.ConnectionGrouper;
import com.galtavo.application.dataselectionupgrade.service.MigrationService;

import java.io.File;
import java.util.List;

/**
 * Shared state object passed between all wizard step handlers.
 */
public class WizardContext {

    // Services (shared across steps)
    public final SourceDbReader    sourceReader = new SourceDbReader();
    /**
     * SummaryStep uses this writer both to open the destination and to test for existing
     * connection names and tables.
     */
    public final DestDbWriter      destWriter   = new DestDbWriter();
    public final ConnectionGrouper grouper      = new ConnectionGrouper();
    public final MigrationService  migrationService = new MigrationService();

    // Source and destination folders
    private File sourceFolder;
    private File destFolder;

    // Connections read from the source database
    private List<OldConnection> connections;

    // Merge groups
    private List<MergeGroup> groups;

    // Migration results
    private List<MigrationResult> results;

    // ---- getters / setters ----

    public File getSourceFolder()                        { return sourceFolder; }
    public void setSourceFolder(File f)                  { this.sourceFolder = f; }

    public File getDestFolder()                          { return destFolder; }
    /**
     * SummaryStep passes this folder's absolute path to destWriter.open, so it must be set before
     * that step is shown.
     */
    public void setDestFolder(File f)                    { this.destFolder = f; }

    public List<OldConnection> getConnections()          { return connections; }
    public void setConnections(List<OldConnection> c)    { this.connections = c; }

    /**
     * SummaryStep iterates this list directly, so it must be set before that step is shown.
     */
    public List<MergeGroup> getGroups()                  { return groups; }
    public void setGroups(List<MergeGroup> g)            { this.groups = g; }

    public List<MigrationResult> getResults()            { return results; }
    public void setResults(List<MigrationResult> r)      { this.results = r; }
}
