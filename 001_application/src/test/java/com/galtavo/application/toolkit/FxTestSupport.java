package com.galtavo.application.toolkit;

import com.galtavo.application.toolkit.embeddeddb.EmbeddedDbHelper;
import com.galtavo.application.toolkit.ui.ToolKitApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.derby.tools.ij;

/** Test support: JavaFX (on a display such as Xvfb), the stand-in database scripts, and reading databases back. */
public final class FxTestSupport {

    private FxTestSupport() {
    }

    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this JVM
        }
    }

    /** Runs the call on the JavaFX thread and returns its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }

    /** Starts a program as its main does after processArguments, on a stage of its own. */
    public static Stage launch(ToolKitApplication application) throws Exception {
        startFx();
        return onFx(() -> {
            Stage stage = new Stage();
            application.start(stage);
            return stage;
        });
    }

    public static String text(Stage stage, String id) throws Exception {
        return onFx(() -> ((Labeled) stage.getScene().lookup("#" + id)).getText());
    }

    public static boolean disabled(Stage stage, String id) throws Exception {
        return onFx(() -> stage.getScene().lookup("#" + id).isDisabled());
    }

    public static void press(Stage stage, String id) throws Exception {
        onFx(() -> {
            ((Button) stage.getScene().lookup("#" + id)).fire();
            return null;
        });
    }

    /** Puts the two folders into the first step's fields, as its Browse buttons do. */
    public static void pickFolders(Stage stage, File source, File dest) throws Exception {
        onFx(() -> {
            List<TextField> fields = find(stage.getScene().getRoot(), ".text-field", TextField.class);
            fields.get(0).setText(source.getAbsolutePath());
            fields.get(1).setText(dest.getAbsolutePath());
            return null;
        });
    }

    /** Fires a button without waiting, for one that opens a dialog and waits for it. */
    public static void pressLater(Stage stage, String id) {
        Platform.runLater(() -> ((Button) stage.getScene().lookup("#" + id)).fire());
    }

    /** Waits for a dialog over the stage, returns the text of its text area and closes it. */
    public static String readAndCloseDialog(Stage stage) throws Exception {
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w != stage && w.isShowing()));
        return onFx(() -> {
            Stage dialog = (Stage) Window.getWindows().stream().filter(w -> w != stage && w.isShowing())
                    .findFirst().orElseThrow();
            String text = ((TextArea) dialog.getScene().lookup(".text-area")).getText();
            dialog.close();
            return text;
        });
    }

    public static <T extends Node> List<T> find(Node root, String selector, Class<T> type) {
        List<T> nodes = new ArrayList<>();
        for (Node node : root.lookupAll(selector)) nodes.add(type.cast(node));
        return nodes;
    }

    /** Creates a database folder from one of the stand-in scripts in stubs/sql. */
    public static File createDatabase(Path dir, String script) throws Exception {
        File folder = dir.resolve(script).toFile();
        EmbeddedDbHelper.loadDerbyDriver();
        try (Connection conn = DriverManager.getConnection("jdbc:derby:" + folder + ";create=true");
             InputStream sql = Files.newInputStream(root().resolve("stubs/sql/" + script + ".sql"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (ij.runScript(conn, sql, "UTF-8", out, "UTF-8") != 0) throw new AssertionError(out.toString());
        }
        EmbeddedDbHelper.shutdownEmbeddedDatabase(folder.getAbsolutePath());
        return folder;
    }

    private static Path root() {
        Path dir = Path.of("").toAbsolutePath();
        return Files.isDirectory(dir.resolve("stubs")) ? dir : dir.getParent();
    }

    /** Runs a statement on a database folder. */
    public static void execute(File db, String sql) throws SQLException {
        EmbeddedDbHelper.loadDerbyDriver();
        try (Connection conn = DriverManager.getConnection("jdbc:derby:" + db);
             Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    /** The rows of a query, each as its columns joined with "|". */
    public static List<String> query(File db, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        EmbeddedDbHelper.loadDerbyDriver();
        try (Connection conn = DriverManager.getConnection("jdbc:derby:" + db);
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) columns.add(rs.getString(i));
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    /** Whether the JavaFX thread has ended, as it does when a program ends. */
    public static boolean fxEnded() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("JavaFX Application Thread"))) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
