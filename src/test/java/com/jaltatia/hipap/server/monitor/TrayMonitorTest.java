/*
 * Drives the tray monitor against a live server in this JVM. startMonitor clears conf, web, db and
 * logs, builds the TestServer helper used for HTTP calls, and gives one bounded queue to both the
 * tray and the SessionMonitorThread instance. Each test starts from a running server because
 * serverRuns clicks the board's start button first. Menu items that open a blocking dialog are
 * clicked later on the event thread. The test thread then answers those dialogs by polling the
 * open windows for a button with a given text. Every wait polls every 100 ms and gives up after 60
 * s.
 */
package com.jaltatia.hipap.server.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.jaltatia.hipap.server.TestServer;
import com.jaltatia.hipap.server.backend.HiPAPServerLauncher;
import com.jaltatia.hipap.server.backend.service.RL;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tray monitor's jobs through its own classes, in this JVM as HiPAPServerMonitor wires them:
 * the tray menu and the status board put commands on the queue of SessionMonitorThread, which runs
 * the server here; its dialogs are answered as a user would. Needs a screen with a system tray
 * (DISPLAY), and runs in a working folder of its own (pom.xml) where it lays out conf/ and web/.
 */
public class TrayMonitorTest {
    /**
     * PORT is given to TestServer and is expected on the board label and in me.properties.
     * NEW_PORT is used only by the settings test, which moves the server there and back.
     */
    static final int PORT = 9331;
    static final int NEW_PORT = 9332;
    /** HTTP calls to the server the monitor runs. */
    static TestServer api;
    /**
     * Shared by all tests, with board taken from the tray after init. State left by one test, such
     * as the port or the database, is seen by the next.
     */
    static SystemTrayHandler tray;
    static StatusBoardHandler board;

    @BeforeAll
    static void startMonitor() throws Exception {
        // Folders left by an earlier run are deleted first, so the run starts only from what
        // TestServer lays out.
        Path here = Paths.get("").toAbsolutePath();
        for (String left : new String[] {"conf", "web", "db", "logs"}) {
            delete(here.resolve(left));
        }
        api = new TestServer(PORT, here);
        assertTrue(SystemTray.isSupported(), "no system tray on DISPLAY " + System.getenv("DISPLAY"));
        // Loaded before any handler is built; the tests find buttons and read labels by their
        // English text.
        RL.i().load("lang.en");
        tray = new SystemTrayHandler("./conf/img/pharos_tray.png", "./conf/img/pharos_stop.png");
        assertTrue(tray.init());
        board = tray.getBoard();
        // The same queue object goes to the tray, which puts commands on it, and to the monitor
        // thread. It holds at most 100 commands.
        LinkedBlockingQueue<Integer> cmdQueue = new LinkedBlockingQueue<Integer>(100);
        tray.setCmdQueue(cmdQueue);
        SessionMonitorThread smt = SessionMonitorThread.getInstance(tray);
        smt.setStart(true);
        smt.setPause(false);
        smt.setCmdQueue(cmdQueue);
        smt.start();
    }

    @AfterAll
    static void stopServer() {
        HiPAPServerLauncher.stopService();
    }

    @BeforeEach
    void serverRuns() throws Exception {
        // Clicked even when the previous test left the server running; running() then waits for
        // both the started flag and the port.
        board.btnStartServer.doClick();
        running();
    }

    @Test
    void boardShowsServerAndSessionsAndMenuStopsStartsAndRestartsIt() throws Exception {
        assertEquals("Running", board.lblStatus.getText());
        assertEquals(String.valueOf(PORT), board.lblServerportval.getText());
        // the table changes on the event thread, which paints it
        AtomicBoolean offEventThread = new AtomicBoolean();
        // Records any table model change made off the event dispatch thread. This covers sessions
        // being added and the killed one removed, and is asserted false at the end.
        board.tableSessionInfo.getModel().addTableModelListener(e -> {
            if (!SwingUtilities.isEventDispatchThread()) offEventThread.set(true);
        });
        // Two logins as the same user give two credentials and so two session rows, one to keep
        // and one to kill.
        String kept = api.credential("admin", "admin");
        String killed = api.credential("admin", "admin");
        // the table is refreshed every 2 s
        awaitTrue(() -> row(kept) >= 0 && row(killed) >= 0);
        assertEquals("admin", board.tableSessionInfo.getModel().getValueAt(row(kept), 0));
        // a right click on the row opens the kill menu
        board.setVisible(true);
        // The cell rectangle is in table coordinates; the press lands 5 px inside it, so the hit
        // is on the killed row.
        Rectangle cell = board.tableSessionInfo.getCellRect(row(killed), 0, true);
        // invokeAndWait makes sure the press has been handled, and the popup shown, before
        // isVisible is checked.
        SwingUtilities.invokeAndWait(() -> board.tableSessionInfo.dispatchEvent(new MouseEvent(board.tableSessionInfo,
                MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, cell.x + 5,
                cell.y + 5, 1, true, MouseEvent.BUTTON3)));
        assertTrue(board.tablePopupMenu.isVisible());
        board.item_kill.doClick();
        board.tablePopupMenu.setVisible(false);
        board.setVisible(false);
        // Only the killed session is refused with 401; the other credential still gets OK.
        assertEquals(401, api.call("/misc/", killed, "GET_MY_PROFILE", null).getInt("HTTP"));
        assertEquals("OK", api.call("/misc/", kept, "GET_MY_PROFILE", null).getString("RESPONSE"));
        awaitTrue(() -> row(killed) < 0);
        assertFalse(offEventThread.get());

        // Stop asks for confirmation in a dialog, so the click is queued with later and answer
        // presses OK from this thread.
        later(tray.item_stop);
        answer("OK");
        awaitTrue(() -> !answers(PORT) && "Stopped".equals(board.lblStatus.getText()));
        tray.item_start.doClick();
        running();
        // A credential taken before the restart; the 401 afterwards shows that sessions do not
        // survive a restart.
        String before = api.credential("admin", "admin");
        later(tray.item_restart);
        answer("OK");
        // The port going down and the started flag clearing are awaited first. Without these
        // waits, running() could return before the restart had begun.
        awaitTrue(() -> !answers(PORT));
        awaitTrue(() -> !tray.isStarted());
        running();
        assertEquals(401, api.call("/misc/", before, "GET_MY_PROFILE", null).getInt("HTTP"));
    }

    @Test
    void settingsSaveNewPortUsedAfterRestartAndTurnAutorunOnAndOff() throws Exception {
        SettingDialogHandler dialog = SettingDialogHandler.getInstance(tray);
        assertFalse(dialog.chckbxAutoRun.isSelected());
        dialog.chckbxAutoRun.setSelected(true);
        dialog.btnOk.doClick();
        // program_path from me.properties is the value expected under the registry's Run key once
        // autorun is on.
        String programPath = setting("program_path");
        awaitTrue(() -> programPath.equals(autorun()));
        dialog = SettingDialogHandler.getInstance(tray);
        assertTrue(dialog.chckbxAutoRun.isSelected());
        dialog.chckbxAutoRun.setSelected(false);
        dialog.btnOk.doClick();
        awaitTrue(() -> autorun() == null);

        // to the new port and back
        for (int port : new int[] {NEW_PORT, PORT}) {
            dialog = SettingDialogHandler.getInstance(tray);
            dialog.txtServerPort.setText(String.valueOf(port));
            later(dialog.btnOk);
            // restart now
            answer("OK");
            // The port has been saved to me.properties by the time the restart question is
            // answered.
            assertEquals(String.valueOf(port), setting("port"));
            TestServer.waitForPort(port, 60);
            // The port that was left no longer accepts connections.
            assertFalse(answers(port == PORT ? NEW_PORT : PORT));
            assertEquals(String.valueOf(port), board.lblServerportval.getText());
        }
    }

    @Test
    void databaseIsBackedUpRestoredAndReset() throws Exception {
        Path backup = Files.createTempDirectory("hipap-backup").resolve("hipap.backup");
        addUser("before-backup");
        // Each database job opens a file chooser, then asks for confirmation with OK, then reports
        // in a dialog closed with Close.
        tray.item_backup_db.doClick();
        choose(backup);
        answer("OK");
        answer("Close");
        addUser("after-backup");
        tray.item_restore_db.doClick();
        choose(backup);
        answer("OK");
        answer("Close");
        running();
        String users = users();
        // After the restore, the list holds the user added before the backup but not the one added
        // after it.
        assertTrue(users.contains("before-backup") && !users.contains("after-backup"), users);

        JSONObject profile = JSONObject.fromObject("{email:'a@mail.example',telephone:'1',note:''}");
        // Both passwords are sent as SHA-1 hex digests; afterwards a login with the old password
        // gives no credential.
        profile.put("oldPassword", DigestUtils.sha1Hex("admin"));
        profile.put("password", DigestUtils.sha1Hex("changed"));
        api.call("/misc/", api.credential("admin", "admin"), "EDIT_MY_PROFILE", profile);
        assertFalse(api.login("admin", "admin").body().contains("credential"));
        // After the reset, users() can log in again with admin/admin, so the reset also undoes the
        // password change, and the user from the backup is gone.
        later(tray.item_clean_db);
        answer("OK");
        answer("Close");
        running();
        assertFalse(users().contains("before-backup"));
    }

    /** The rule of the setting dialog: a port is a number from 1025 to 65535. */
    @Test
    void portOutsideItsRangeIsRefused() throws Exception {
        // 1024 is just below the range, 65536 just above it, and 93x1 is not a number.
        for (String port : new String[] {"1024", "65536", "93x1"}) {
            SettingDialogHandler dialog = SettingDialogHandler.getInstance(tray);
            dialog.txtServerPort.setText(port);
            later(dialog.btnOk);
            // The refusal is a dialog closed with Close. The settings dialog stays open and is
            // cancelled, and me.properties must still hold PORT; the third argument names the
            // failing input in the message.
            answer("Close");
            dialog.btnCancel.doClick();
            assertEquals(String.valueOf(PORT), setting("port"), port);
        }
    }

    /**
     * Restore checks the chosen file before it deletes the database, and leaves the server stopped;
     * a restore from the live script itself keeps the database.
     */
    @Test
    void restoreFromMissingFileOrTheLiveScriptKeepsTheDatabase() throws Exception {
        addUser("kept");
        tray.item_restore_db.doClick();
        // A missing file gets only the OK confirmation and no Close dialog; the server is left
        // stopped, so it is started by hand.
        choose(Paths.get("no-such-backup"));
        answer("OK");
        awaitTrue(() -> !tray.isStarted());
        tray.item_start.doClick();
        running();
        assertTrue(users().contains("kept"));

        tray.item_restore_db.doClick();
        // The database's own live script, found under the working folder.
        choose(Paths.get("db/hipap.db.script"));
        answer("OK");
        answer("Close");
        tray.item_start.doClick();
        running();
        assertTrue(users().contains("kept"));
    }

    static void running() throws Exception {
        awaitTrue(tray::isStarted);
        TestServer.waitForPort(PORT, 60);
    }

    static boolean answers(int port) {
        // Only connects; try-with-resources closes the socket at once. Any IOException, such as a
        // refused connection, counts as nobody listening.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void addUser(String name) throws Exception {
        // Each user is a GUEST with password p. The call must answer OK, so adding a name twice
        // fails the test if the server refuses duplicates.
        JSONObject user = JSONObject.fromObject("{password:'p',email:'',telephone:'',note:'',role:'GUEST'}");
        user.put("username", name);
        assertEquals("OK", api.call("/user/", api.credential("admin", "admin"), "ADD_USER", user).getString("RESPONSE"));
    }

    static String users() throws Exception {
        // The whole JSON reply as text, so contains() matches a name anywhere in it.
        return api.call("/user/", api.credential("admin", "admin"), "GET_USER_LIST", null).toString();
    }

    static String setting(String key) throws IOException {
        Properties setting = new Properties();
        // The file is read fresh on each call, so the value reflects the latest save.
        try (InputStream in = new FileInputStream("./conf/setting/me.properties")) {
            setting.load(in);
        }
        return setting.getProperty(key);
    }

    /** The autorun value in the registry stand-in, null when there is none. */
    static String autorun() {
        try {
            // A RegistryException on either lookup gives null, which is what the autorun-off wait
            // expects.
            return Registry.HKEY_LOCAL_MACHINE.openSubKey("SOFTWARE")
                    .openSubKey("Microsoft\\Windows\\CurrentVersion\\Run").getStringValue("PharosControlServer");
        } catch (RegistryException e) {
            return null;
        }
    }

    /** The row of the session table that holds this credential, or -1. */
    static int row(String credential) {
        TableModel sessions = board.tableSessionInfo.getModel();
        for (int i = 0; i < sessions.getRowCount(); i++) {
            // Column 3 holds the credential and column 0 the user name. equals is called on the
            // credential, so an empty cell simply does not match.
            if (credential.equals(sessions.getValueAt(i, 3))) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks a button whose action waits in a dialog of its own. */
    static void later(AbstractButton button) {
        // Queued on the event thread so the test thread stays free to find and answer the dialog
        // the click opens.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a dialog with this button and presses it. */
    static void answer(String text) throws Exception {
        // Polls until a showing dialog has a button with exactly this text.
        AbstractButton button = await(() -> showing(AbstractButton.class, b -> text.equals(b.getText())));
        // Pressed on the event thread with invokeLater, since the press may itself open a further
        // blocking dialog.
        SwingUtilities.invokeLater(button::doClick);
        // Waiting until the button has gone keeps a following answer call from finding this same
        // button again.
        awaitTrue(() -> !button.isShowing());
    }

    /** Waits for a file chooser and chooses this file in it. */
    static void choose(Path file) throws Exception {
        // The first chooser found in any showing dialog.
        JFileChooser chooser = await(() -> showing(JFileChooser.class, c -> true));
        // Chosen and approved on the event thread; invokeAndWait ensures this is done before the
        // next answer looks for the confirmation.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toAbsolutePath().toFile());
            chooser.approveSelection();
        });
    }

    /** A component of a dialog on the screen. */
    static <T extends Component> T showing(Class<T> type, Predicate<T> match) {
        // Only showing JDialogs are searched, and the first match in the order of
        // Window.getWindows wins.
        for (Window window : Window.getWindows()) {
            T found = window instanceof JDialog && window.isShowing() ? find(window, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T extends Component> T find(Container in, Class<T> type, Predicate<T> match) {
        // Depth first: a component is tested before its children, and the first match ends the
        // search.
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T> T await(Supplier<T> found) throws InterruptedException {
        // The deadline is 60000 ms with 100 ms sleeps, so about 600 tries; null means not yet.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            T t = found.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        // Throws instead of returning null, so a missing dialog fails the test rather than hanging
        // it.
        throw new AssertionError("waited 60 s in vain");
    }

    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // false is mapped to null, so await keeps polling until the condition holds.
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    static void delete(Path tree) throws IOException {
        if (Files.exists(tree)) {
            try (Stream<Path> files = Files.walk(tree)) {
                // Reverse order puts each path after its children, so a folder is empty when it is
                // deleted; the result of File.delete is ignored.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
