package com.galtavo.application.processingoptionupgrade.ui;

import com.galtavo.application.processingoptionupgrade.db.DestDbWriter;
import com.galtavo.application.processingoptionupgrade.db.SourceDbReader;
import com.galtavo.application.processingoptionupgrade.model.OldConnection;
import com.galtavo.application.processingoptionupgrade.service.MigrationService;

import java.io.File;
import java.util.List;

/**
 * Shared state object passed between all wizard step handlers.
 */
public class WizardContext {

    // Services (shared across steps); the reader keeps the working copy of the earlier-layout folder.
    public final SourceDbReader sourceReader = new SourceDbReader();
    public final DestDbWriter destWriter = new DestDbWriter();
    public final MigrationService migrationService = new MigrationService(sourceReader, destWriter);

    private File sourceFolder;
    private File destFolder;
    private List<OldConnection> connections;
    private int orphanCacheRows;
    private boolean backup = true;

    public File getSourceFolder() { return sourceFolder; }
    public void setSourceFolder(File f) { this.sourceFolder = f; }

    public File getDestFolder() { return destFolder; }
    public void setDestFolder(File f) { this.destFolder = f; }

    public List<OldConnection> getConnections() { return connections; }
    public void setConnections(List<OldConnection> c) { this.connections = c; }

    /** Cache records of the earlier-layout database whose connection is gone; they stay behind. */
    public int getOrphanCacheRows() { return orphanCacheRows; }
    public void setOrphanCacheRows(int n) { this.orphanCacheRows = n; }

    /** Whether the current folder is backed up before the migration writes to it. */
    public boolean isBackup() { return backup; }
    public void setBackup(boolean b) { this.backup = b; }

    /** The connections that will be migrated: ticked, and new or cache-only. */
    public List<OldConnection> getSelectedConnections() {
        return connections.stream().filter(c -> c.isIncluded() && c.isSelectable()).toList();
    }
}
