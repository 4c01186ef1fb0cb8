package tw.com.draveren;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import tw.com.draveren.other.SecurityUtil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs stubs/ServiceStub.java as its own process, as the README starts it, and reads its console;
 * also waits for the app's tasks under Robolectric.
 */
public class TestSupport {

    private static final List<String> lines = new ArrayList<>();
    private static Process process;
    private static final Random random = new Random();

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServiceStub.java")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        awaitLine("ServiceStub listening");
    }

    /** Waits for the next console line that starts with prefix, takes it and returns the rest. */
    public static String awaitLine(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        lines.remove(line);
                        return line.substring(prefix.length());
                    }
                }
                assertTrue("stand-in printed no " + prefix + ": " + lines, System.currentTimeMillis() < end);
                lines.wait(200);
            }
        }
    }

    public static String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** Calls the stand-in directly and returns its JSON reply. */
    public static JSONObject call(String pathAndQuery) throws Exception {
        URL url = new URL("https://app.service-host.example/api/" + pathAndQuery);
        return new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Applies for a new account with birthday 1990-01-01; returns its twid and initial password. */
    public static String[] newAccount() throws Exception {
        String twid = "A" + randomDigits(9);
        String phone = "09" + randomDigits(8);
        call("apply.php?twid=" + twid + "&birthday=1990-01-01&phone=" + phone);
        return new String[]{twid, awaitLine("SMS to " + phone + ": ")};
    }

    /** A new account whose first setup is done, with password and email a@b.tw. */
    public static String newSetUpAccount(String password) throws Exception {
        String twid = newAccount()[0];
        call("config.php?twid=" + twid + "&birthday=1990-01-01&password=" + SecurityUtil.genMD5(password) + "&email=a@b.tw");
        return twid;
    }

    public static boolean canLogin(String twid, String birthday, String password) throws Exception {
        return call("login.php?twid=" + twid + "&birthday=" + birthday + "&password=" + SecurityUtil.genMD5(password))
                .getBoolean("success");
    }

    /** Waits until the task whose progress dialog was shown last has handed its result on. */
    public static void awaitTask() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 60000;
        while (progress.isShowing()) {
            assertTrue("task did not finish", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in on the launcher screen as a user types it; returns the screen it opens, or null. */
    public static Intent login(Activity activity, String twid, String bday, String password) throws Exception {
        fill(activity, R.id.edittext_twid, twid);
        fill(activity, R.id.edittext_bday, bday);
        fill(activity, R.id.edittext_password, password);
        activity.findViewById(R.id.button_login).performClick();
        if (ShadowDialog.getLatestDialog() != null) {
            awaitTask();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Presses the positive button of the latest dialog; its listener runs on the main looper. */
    public static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
