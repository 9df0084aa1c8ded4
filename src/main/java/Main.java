/*
 * Watches a service and restarts it when its work seems to have stalled, using one of two checks.
 * main reads settings from environment.json and args, opens a timestamped watcher log and restarts
 * once at startup. It then loops forever: it rotates the log when the day changes, prunes old
 * logs, sleeps 13 to 23 minutes, and then checks the processes folder. It compares the watched
 * file's modification time only when some process entries are still fresh. Every helper writes
 * through the one PrintWriter held by main, which getlogWriter replaces. restartService either
 * runs the configured reset command or does "net stop", deletes the db folder, then "net start".
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class Main {
    /**
     * Milliseconds in one minute, so WAIT_TIME is 780000 ms (13 minutes) and
     * DEFAULT_MAX_IMPORT_TIME is 7200000 ms (two hours).
     */
    public static final int TIME_MIN = 60000;
    public static final int WAIT_TIME = TIME_MIN * 13;
    public static final int DEFAULT_MAX_IMPORT_TIME = TIME_MIN * 60 * 2;
    /**
     * File whose modification time shows activity; args[1] replaces this path.
     */
    public static final String DEFAULT_LOG_FILE = "logs/execution.log";
    /**
     * Prefix of the watcher's own log; getlogWriter appends a timestamp and ".log".
     */
    public static final String WATCHER_LOG_FILE = "logs/watcher";
    /**
     * Each entry in this folder stands for a process and is judged by its modification time.
     */
    public static final String PROCESS_FOLDER = "processes";
    public static final String SERVICE_NAME = "ZmartDataCollector";

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory; for a plain file
     * listFiles gives null and only the file is deleted. Delete results are ignored.
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFolder(f);
            }
        }
        folder.delete();
    }

    /**
     * Returns an empty map when environment.json cannot be read, so main falls back to its
     * defaults.
     */
    public static Map<String, String> getEnvironmentRoot() {
        FileReader fileReader = null;
        java.util.Map<String, String> mapText = new HashMap<String, String>();
        try {
            String fileName = "environment.json";
            File fileEnvironment = new File(fileName);
            fileReader = new FileReader(fileEnvironment);
            StringBuffer text = new StringBuffer();
            char[] chars = new char[1024];
            int len;
            // Reads in 1024-char chunks until read returns -1 at end of file.
            while ((len = fileReader.read(chars)) > 0) {
                text.append(chars, 0, len);
            }
            fileReader.close();
            String str = text.toString();
            // For {"a": "b"} the parts are "{", "a", ": ", "b", "}", so a key at i has its colon
            // at i+1 and its value at i+2.
            String[] arr = str.split("\"");

            // Simple parse: each quoted key is paired with the quoted value two parts after it
            for (int i = 0; i < arr.length; i++) {
                // Skips separators such as "{" or ", " that trim to one character, so a one-letter
                // key is never read.
                if (arr[i] == null || arr[i].isEmpty() || arr[i].trim().length() <= 1) continue;
                // Only a key followed by a lone colon has a quoted value; a key with an unquoted
                // value such as a number or boolean is skipped.
                if (i + 2 >= arr.length || !arr[i + 1].trim().equals(":")) continue;
                mapText.put(arr[i], arr[i + 2]);
                // Steps past the value so it is not taken as a key; with the loop's i++ the next
                // part examined is the separator after the value.
                i += 2;
            }
            return mapText;
        } catch (IOException ioe) {}
        return mapText;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the America/Sao_Paulo zone, whatever
     * the machine's default zone; a time of 0 shows the epoch in that zone.
     */
    protected static String MillisToDate(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        Date d = c.getTime();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return df.format(d);
    }

    /**
     * Same instant and zone as MillisToDate, but with only underscores as separators so the text
     * can be part of a file name.
     */
    protected static String MillisToDatefix(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        Date d = c.getTime();
        DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        df.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return df.format(d);
    }

    /**
     * Day of month, 1 to 31 with no leading zero, in the Sao Paulo zone; main compares successive
     * values to detect a new day.
     */
    protected static String getDayNow() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        Date d = c.getTime();
        DateFormat df = new SimpleDateFormat("d");
        df.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return df.format(d);
    }

    protected static String getDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        Date d = c.getTime();
        DateFormat df = new SimpleDateFormat("d");
        df.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return df.format(d);
    }

    /**
     * Creates the logs folder if needed; the passed writer is closed once the new one is open. If
     * the file cannot be opened, the old writer is returned unchanged.
     */
    protected static PrintWriter getlogWriter(PrintWriter log) {
        // The name carries the time to the second, so each call opens a new file instead of
        // appending; the logs folder is created first so the writer can open.
        String fileName = WATCHER_LOG_FILE + "-" + MillisToDatefix(System.currentTimeMillis()) + ".log";
        new File(fileName).getParentFile().mkdirs();
        try {
            PrintWriter newLog = new PrintWriter(fileName);
            if (log != null) log.close();
            log = newLog;
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
        }
        return log;
    }

    public static void main(String[] args) {
        PrintWriter log = null;
        try {
            Map<String, String> environment = getEnvironmentRoot();
            // Values are the quoted strings of environment.json; missing keys
            // give null, which the defaults below handle.
            String windowsService = environment.get("windowsService");
            String cmdReset = environment.get("commandResetCollector");
            if (windowsService == null)
                windowsService = SERVICE_NAME;

            // Maximum entry age in milliseconds; a non-numeric args[0] throws
            // NumberFormatException into the outer catch and main ends.
            int maxImportTime = DEFAULT_MAX_IMPORT_TIME;
            if (args.length > 0)
                maxImportTime = Integer.parseInt(args[0]);

            // log is null before this call, so if the file cannot be opened it stays null and the
            // first setLogger call throws, ending main.
            log = getlogWriter(log);
            String file = DEFAULT_LOG_FILE;
            if (args.length > 1)
                file = args[1];
            File fileExec = new File(file);
            // File.lastModified returns 0 when the file does not exist, which the loop reports as
            // a missing log.
            long modifyStart = fileExec.lastModified();
            setLogger(log, "Init Reset");
            restartService(log, windowsService, cmdReset);
            String dayLastNow = getDayNow();
            while (true) {
                try {
                    String dayNow = getDayNow();
                    // A new watcher log is opened when the day of month changes, so each day's
                    // checks go to a fresh file.
                    if (!dayLastNow.equals(dayNow)) {
                        log = getlogWriter(log);
                        dayLastNow = dayNow;
                    }
                    setLogger(log, "\n\nInit Watcher Check (" + MillisToDate(System.currentTimeMillis()) + ") ----------------------------");
                    if (modifyStart == 0L)
                        setLogger(log, "Log file does not exist");
                    setLogger(log, "LAST MODIFIED: " + MillisToDate(modifyStart));
                    removeLogWatcher(log, WATCHER_LOG_FILE, 10, dayNow);
                    // nextInt(11) gives 0 to 10; for 4 the wait is 780000 + 240000 = 1020000 ms,
                    // logged as 1020 seconds.
                    int timeRandom = new Random().nextInt(11);
                    int waitTime = WAIT_TIME + timeRandom * TIME_MIN;
                    setLogger(log, "Wait Time: " + (waitTime / 1000) + " Seconds");
                    Thread.sleep(waitTime);
                    // An unchanged time since the value taken before the sleep means the watched
                    // file was not written during the wait.
                    long dateModified = fileExec.lastModified();
                    setLogger(log, "CURRENT MODIFIED: " + MillisToDate(dateModified));

                    // The log-timestamp comparison only runs when checkForInactiveProcesses
                    // returns false, that is when some processes are still active.
                    if (!checkForInactiveProcesses(maxImportTime, log, windowsService, cmdReset)) {
                        if (modifyStart == dateModified) {
                            setLogger(log, "SERVICE RESTART - CLIENT INACTIVE");
                            restartService(log, windowsService, cmdReset);
                            // modifyStart is updated on every path, so the next comparison covers
                            // only the next wait.
                            modifyStart = dateModified;
                        } else {
                            modifyStart = dateModified;
                        }
                    } else {
                        // After a restart for stale processes the timestamp check is skipped, so
                        // one iteration never restarts twice.
                        modifyStart = dateModified;
                    }
                } catch (Exception e) {
                    // Errors in one iteration are logged and the loop goes on; only failures
                    // before the loop reach the outer catch.
                    setLogger(log, "Error: " + e.getMessage());
                }
            }
        } catch (Exception e) {

            if (log != null)setLogger(log, "Error: " + e.getMessage());
        } finally {

            // Reached only when setup before the loop throws, since the loop has no normal exit.
            if (log != null) {
                log.flush();
                log.close();
            }
        }
    }

    private static void removeLogWatcher(PrintWriter log, String logCode, int sizeLogDays, String currentDay) {
        // Scans the whole logs folder, so the watched execution.log is pruned by the same age rule
        // as the watcher logs.
        removeLog(log, sizeLogDays, currentDay, new File("logs/"));
    }

    private static void removeLog(PrintWriter log, int sizeLogDays, String currentDay, File file) {
        File[] listFiles = file.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.contains("log");
            }
        });

        try {
            // Compares each file's age with sizeLogDays, so the month's end makes no difference.
            for (File files : listFiles) {
                // With sizeLogDays 10 the limit is 864000000 ms; a file last modified 11 days ago
                // is deleted.
                if (System.currentTimeMillis() - files.lastModified() > TimeUnit.DAYS.toMillis(sizeLogDays)) {
                    files.delete();
                    setLogger(log, "log removed: " + files.getName());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only after restarting: when the folder cannot be listed or every entry is older
     * than maxImportTime. An empty folder also restarts, since 0 equals files.length. Otherwise it
     * logs the active names and returns false.
     */
    public static boolean checkForInactiveProcesses(int maxImportTime, PrintWriter log, String windowsService, String cmdReset) throws IOException, InterruptedException {
        boolean result = false;
        setLogger(log, "Init checkForInactiveProcesses");
        File folder = new File(PROCESS_FOLDER);
        setLogger(log, "Get Folder");
        File[] files = folder.listFiles();
        setLogger(log, "List files in folder");
        int numberInactive = 0;
        String listActive = "";
        String listInactive = "";
        if (files != null) {
            setLogger(log, "Count inactive processes");
            for (int i = 0; i < files.length; i++) {
                // With the default 7200000 ms, an entry last modified three hours ago counts as
                // inactive.
                if (System.currentTimeMillis() - files[i].lastModified() > maxImportTime) {
                    numberInactive++;
                    listInactive = listInactive + files[i].getName() + "\n";
                    continue;
                }
                listActive = listActive + files[i].getName() + "\n";
            }
        }
        setLogger(log, "Valid inactive processes");

        if (files == null || numberInactive == files.length) {
            setLogger(log, "SERVICE RESTART - ALL PROCESSES ARE INACTIVE");
            restartService(log, windowsService, cmdReset);
            setLogger(log, "Processes inactive: \n" + listInactive);
            setLogger(log, "Delete folder: " + PROCESS_FOLDER);
            // If the folder is still absent at the next check, listFiles returns null and this
            // restart branch runs again.
            deleteFolder(folder);
            result = true;
        } else if (numberInactive != files.length) {
            setLogger(log, "Processes active: \n" + listActive);
        }
        return result;
    }

    public static void restartService(PrintWriter log, String windowsService, String cmdReset) throws IOException, InterruptedException {
        // Stops the service before deleting db and starts it only afterwards, so the folder is
        // removed while the service is down.
        if (cmdReset == null || cmdReset.trim().isEmpty()) {
            execCommand("stop", log, windowsService);
            deleteFolder(new File("db"));
            execCommand("start", log, windowsService);
        } else {
            execCommandResetCollector(cmdReset, log);
        }
    }

    private static void setLogger(PrintWriter log, String msg) {
        // Flushes after each message so the file is current even if the JVM is killed.
        log.println(msg);
        log.flush();
    }

    public static void execCommandResetCollector(String cmd, PrintWriter log) throws IOException, InterruptedException {
        // Splits on single spaces only, so quoted arguments with spaces are broken apart and
        // double spaces give empty arguments.
        List<String> cmds = Arrays.asList(cmd.split(" "));
        ProcessBuilder builder = new ProcessBuilder(cmds);
        setLogger(log, "Start command reset: " + cmd);
        Process process = builder.start();
        setLogger(log, "End command reset");
        setLogger(log, "Init Buffer Input");
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        setLogger(log, "End Buffer Input \nInit Buffer Error");
        BufferedReader readerErro = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        setLogger(log, "End Buffer Error");
        // Waits at most two minutes; on timeout the process is left running and the method carries
        // on.
        if (process.waitFor(2L, TimeUnit.MINUTES)) {
            setLogger(log, "Process Success");
        } else {
            setLogger(log, "Process TimeOut");
        }

        // Output is read on a common-pool thread after the wait, so the method returns without
        // blocking; lines are joined with no separator.
        CompletableFuture.runAsync(() -> {
            String line = "";
            String msg = "";
            String msgErro = "";
            String lineErro = "";
            try {
                setLogger(log, "Get input");
                while ((line = reader.readLine()) != null) {
                    msg = msg + line;
                }
                setLogger(log, msg + "\nEnd get input");
                setLogger(log, "Get output error");
                while ((lineErro = readerErro.readLine()) != null) {
                    msgErro = msgErro + lineErro;
                }
                setLogger(log, msgErro +  "\nEnd get output error");
            } catch (IOException e) {
                if (log != null) setLogger(log, "Error: " + e.getMessage());
            }
        });
    }

    public static void execCommand(String action, PrintWriter log, String windowsService) throws IOException, InterruptedException {
        // Runs the Windows "net" command, for example "net stop" followed by the service name.
        Process process = new ProcessBuilder("net", action, windowsService).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader readerErro = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String line = "";
        String msg = "";
        // Reads standard output to its end, then standard error, joining lines with no separator
        // and one newline between the two streams.
        while ((line = reader.readLine()) != null) {
            msg = msg + line;
        }
        msg = msg + "\n";
        while ((line = readerErro.readLine()) != null) {
            msg = msg + line;
        }
        reader.close();
        readerErro.close();
        // Waits with no time limit, then writes the exit value and the combined output to the log.
        int exitValue = process.waitFor();
        log.println("Process exitValue: " + exitValue);
        log.println(msg);
        log.flush();
    }
}
