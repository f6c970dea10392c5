// Stand-in for a device: starts the app under Robolectric as Android would (the application, then the
// launcher activity) against the stub game server, logs in with -Dname and plays the server's side of
// -Dscript. A script line "< text" waits until the app sent a line containing text; "#" lines and empty
// lines are skipped; any other line is sent to the app, after which the texts the screen shows are printed.
// Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dname=Ann -Dscript=stubs/seat-and-deal.txt
package com.syvavex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.misc.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The activity stack, foreground last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String name = System.getProperty("name");
        String script = System.getProperty("script");
        if (name == null || script == null)
            throw new IllegalArgumentException("Give -Dname=<login name> -Dscript=<script file>");
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);

        try (StubGameServer server = new StubGameServer()) {
            SettingPreferences.Companion.getInstance().setServerPort(server.getPort());
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null)
                throw new IllegalStateException("The manifest names no launcher activity");
            open(launch);
            print();

            View screen = top().getWindow().getDecorView();
            EditText nameField = find(screen, EditText.class, null);
            nameField.setText(name);
            find(screen, Button.class, app.getString(com.syvavex.base.R.string.login_button)).performClick();
            pump(100);

            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                if (line.startsWith("<")) {
                    await(server, line.substring(1).trim());
                } else {
                    send(server, line);
                    print();
                }
            }
        }
    }

    private void await(StubGameServer server, String text) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (server.awaitLine(text, 0) != null)
                return;
            pump(10);
            follow();
        }
        throw new AssertionError("The app never sent a line containing " + text);
    }

    /** Sends a line, pumps until the app has handled it (or 2 s passed), then follows new screens. */
    private void send(StubGameServer server, String line) throws Exception {
        DataProvider data = BaseApplication.getInstance().getConnectManager().getTcpClient().getDataProvider();
        final int[] handled = {0};
        DataProvider.OnDataChangedListener listener = () -> handled[0]++;
        data.addListener(listener);
        server.send(line);
        for (int i = 0; i < 200 && handled[0] == 0; i++)
            pump(10);
        data.removeListener(listener);
        pump(100);
        follow();
        pump(100);
    }

    /** Lets real time pass on the main looper's clock too, so posted and delayed work runs as on a device. */
    private static void pump(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Opens the activities the app started, and closes the finished ones, as the system would. */
    private void follow() throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(top()).getNextStartedActivity()) != null) {
            // An intent without a component is only logged and skipped here, whereas Android would
            // resolve it against the installed apps and start a match.
            if (next.getComponent() == null) {
                System.out.println("started " + next.getAction() + " (not an activity of the app)");
                continue;
            }
            open(next);
        }
        // Only finished activities at the top are closed; a finished activity lower in the stack
        // stays until it surfaces, whereas Android removes it at once.
        while (stack.size() > 1 && top().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Only the FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP intent flags are acted on,
        // and the manifest's launch modes are never read; Android honours both kinds, such as
        // FLAG_ACTIVITY_CLEAR_TASK or a singleTask activity.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < stack.size(); i++)
                if (stack.get(i).get().getClass() == cls)
                    at = i;
            if (at >= 0) {
                boolean wasTop = at == stack.size() - 1;
                while (stack.size() > at + 1)
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                ActivityController<? extends Activity> existing = stack.get(at);
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    if (wasTop)
                        existing.newIntent(intent);
                    else
                        existing.restart().newIntent(intent).resume();
                    return;
                }
                stack.remove(at);
                if (wasTop)
                    existing.pause().stop();
                existing.destroy();
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null) {
            below.stop();
            if (below.get().isFinishing()) {
                below.destroy();
                stack.remove(below);
            }
        }
    }

    /** Prints the texts of the foreground activity's visible text views and buttons. */
    private void print() {
        Activity activity = top();
        System.out.println("screen " + activity.getClass().getSimpleName() + ":");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            String text = ((TextView)view).getText().toString().trim().replace("\n", " / ");
            if (!text.isEmpty())
                System.out.println("  " + (view instanceof Button ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }

    private static <T extends View> T find(View view, Class<T> cls, String text) {
        if (cls.isInstance(view) && (text == null || text.equals(((TextView)view).getText().toString())))
            return cls.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
