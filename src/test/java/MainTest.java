/*
 * Tests for Main in two styles. Two tests start Main as a child JVM in a fresh scratch folder,
 * then poll its watcher-* log until a marker text appears and check what it wrote and deleted. Two
 * tests call checkForInactiveProcesses directly on marker files in Main.PROCESS_FOLDER, whose
 * modification times are set relative to LIMIT. The @Before step empties that folder, so markers
 * never carry over between tests.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs in the scratch folder target/work (see pom.xml), with stubs/ first on PATH; the watcher
 * itself runs as a child process in a folder of its own below it.
 */
public class MainTest {
    /**
     * Stale markers are back-dated by twice this limit and fresh ones use the current time, so
     * each falls clearly on one side of it.
     */
    private static final int LIMIT = Main.DEFAULT_MAX_IMPORT_TIME;

    @Before
    public void clearProcesses() {
        Main.deleteFolder(new File(Main.PROCESS_FOLDER));
    }

    @Test
    public void startWithoutEnvironmentResetsThroughServiceAndRemovesOldLogs() throws Exception {
        File folder = scratch("start");
        new File(folder, "db").mkdirs();
        File oldLog = new File(folder, "logs/old.log");
        oldLog.getParentFile().mkdirs();
        oldLog.createNewFile();
        // The log is dated a month back so it counts as old enough to remove, which the last two
        // assertions check.
        Calendar monthBack = Calendar.getInstance();
        monthBack.add(Calendar.MONTH, -1);
        oldLog.setLastModified(monthBack.getTimeInMillis());

        // No environment.json is written in this folder, so the service stop and start come from
        // the stubs on PATH.
        String log = runWatcher(folder, "Wait Time: ");
        assertTrue(log, log.startsWith("Init Reset"));
        assertTrue(log, log.contains("The " + Main.SERVICE_NAME + " service was stopped"));
        assertTrue(log, log.contains("The " + Main.SERVICE_NAME + " service was started"));
        assertTrue(log, log.contains("Process exitValue: 0"));
        assertFalse(new File(folder, "db").exists());
        assertTrue(log, log.contains("LAST MODIFIED: "));
        assertTrue(log, log.contains("log removed: old.log"));
        assertFalse(oldLog.exists());
    }

    @Test
    public void resetsWithConfiguredCommandWithoutLogsFolder() throws Exception {
        File folder = scratch("command");
        FileWriter environment = new FileWriter(new File(folder, "environment.json"));
        // With commandResetCollector set, the reset runs this command instead of stopping and
        // starting the service, so no "Process exitValue" line may appear.
        environment.write("{\"windowsService\": \"Unused\", \"checkMinutes\": 5, \"commandResetCollector\": \"echo reset-done\"}");
        environment.close();

        String log = runWatcher(folder, "End get output error");
        assertTrue(log, log.contains("Start command reset: echo reset-done"));
        assertTrue(log, log.contains("Process Success"));
        // The command's echoed text must come right before the "End get input" marker.
        assertTrue(log, log.contains("reset-done\nEnd get input"));
        assertFalse(log, log.contains("Process exitValue"));
    }

    @Test
    public void allStaleProcessesResetAndDeleteFolder() throws Exception {
        // Only a stale marker exists, so every process is inactive: the call returns true and
        // removes the folder.
        process("stale", System.currentTimeMillis() - 2L * LIMIT);
        StringWriter out = new StringWriter();
        assertTrue(Main.checkForInactiveProcesses(LIMIT, new PrintWriter(out), "TestService", ""));
        assertTrue(out.toString().contains("SERVICE RESTART - ALL PROCESSES ARE INACTIVE"));
        assertTrue(out.toString().contains("The TestService service was started"));
        assertFalse(new File(Main.PROCESS_FOLDER).exists());

        // With the folder now gone, a second call still reports all processes inactive.
        out = new StringWriter();
        assertTrue(Main.checkForInactiveProcesses(LIMIT, new PrintWriter(out), "TestService", ""));
        assertTrue(out.toString().contains("SERVICE RESTART - ALL PROCESSES ARE INACTIVE"));
    }

    @Test
    public void activeProcessHandsOverToLogCheck() throws Exception {
        process("fresh", System.currentTimeMillis());
        process("stale", System.currentTimeMillis() - 2L * LIMIT);
        StringWriter out = new StringWriter();
        // One fresh marker is enough to return false, skip the restart and keep the folder.
        assertFalse(Main.checkForInactiveProcesses(LIMIT, new PrintWriter(out), "TestService", ""));
        assertFalse(out.toString().contains("SERVICE RESTART"));
        assertTrue(new File(Main.PROCESS_FOLDER, "fresh").exists());
    }

    private static void process(String name, long modified) throws Exception {
        File file = new File(Main.PROCESS_FOLDER, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(modified);
    }

    private static File scratch(String name) {
        File folder = new File(name);
        Main.deleteFolder(folder);
        folder.mkdirs();
        return folder;
    }

    /** Starts the watcher in folder, reads its log until it holds until, then stops it. */
    private static String runWatcher(File folder, String until) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // The classpath is the location Main was loaded from, so the child runs the same compiled
        // classes.
        String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process watcher = new ProcessBuilder(java, "-cp", classes, "Main").directory(folder).start();
        String log = "";
        try {
            // The log is polled every 100 ms, up to 300 times (about 30 seconds). Each pass
            // rereads the first watcher-* file in full.
            for (int i = 0; i < 300 && !log.contains(until); i++) {
                Thread.sleep(100);
                File[] logs = new File(folder, "logs").listFiles((dir, name) -> name.startsWith("watcher-"));
                if (logs != null && logs.length > 0)
                    log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
            }
        } finally {
            // The test waits for the child to exit, so it can't keep writing into the folder that
            // a later scratch call deletes.
            watcher.destroy();
            watcher.waitFor();
        }
        // If the marker never appeared in time, the test fails and shows the log read so far.
        assertTrue(log, log.contains(until));
        return log;
    }
}
