/*
 * The example start: plays the AIR runtime and the device under Robolectric.
 *
 *   mvn -q test -Dtest=AirHost -Dext=<FREExtension class> -Dscript=<file>
 *
 * It makes the app's activity, loads the extension, and runs the script one step a line (fields
 * separated by tabs, '#' starts a comment):
 *   call<TAB>function<TAB>arg...            an arg is int:N, bool:B, hex:HEX, buf:N or a String
 *   push<TAB>service class<TAB>action<TAB>key=value...
 * After each step it runs the device until it is quiet and prints what the app shows.
 */
package air.jp.boi.cryptract;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.billing.InAppBillingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Serves both as the JUnit test that runs a script and as the host that FREContext reaches through
 * its static host field, answering getActivity and statusEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost implements FREContext.Host {

    /** Every line printed, in order. */
    public final List<String> out = new ArrayList<String>();
    /** The store's billing service that this device offers; null for a device without the store. */
    public IBinder store = new InAppBillingService();
    /** The app's own activities that the code started. */
    public final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

    /**
     * The activity built in start; its package name decides in ownClass which intents belong to
     * the app.
     */
    private Activity activity;
    private FREExtension extension;
    /**
     * Made on the first call step with an empty context type; functions is read from it then and
     * reused for every later call.
     */
    private FREContext context;
    private Map<String, FREFunction> functions;
    /**
     * Set only when store is non-null; filterEquals is false for null, so without a store settle
     * skips no started service.
     */
    private Intent storeBind;
    /**
     * Threads alive before start; settle never waits on these.
     */
    private final Set<Thread> threadsBefore = new HashSet<Thread>();
    /**
     * Dialogs, notifications and finished controllers already reported, so each is printed once.
     */
    private final Set<Object> shown = new HashSet<Object>();
    private final List<String> events = new ArrayList<String>();
    /**
     * Toast count seen so far; when several toasts appear in one step only the latest text is
     * printed.
     */
    private int toasts;
    private int startId;

    @Test
    public void run() throws Exception {
        start(System.getProperty("ext"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // A comment needs '#' as its first character; an indented '#' line runs as a step.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                step(line);
            }
        }
    }

    /** Makes the app's activity and loads the extension. */
    public AirHost start(String extensionClass) throws Exception {
        // Taken first so that the runner's and Robolectric's own threads are left out of settle's
        // waiting.
        threadsBefore.addAll(Thread.getAllStackTraces().keySet());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh random ANDROID_ID on each start, as 16 zero-padded hex digits: 255 would give
        // 00000000000000ff.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        // Set before the extension is made so callbacks during initialize find this host; the
        // field is static, so the last started host wins.
        FREContext.host = this;
        if (store != null) {
            // The intent IabHelper.startSetup queries; the resolve entry makes that query
            // non-empty, and the bind mapping hands back store as the binder.
            storeBind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.android.vending";
            info.serviceInfo.name = InAppBillingService.class.getName();
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(storeBind, info);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    storeBind, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        }
        extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        extension.initialize();
        return this;
    }

    /** Runs one step of a script and returns the lines that it printed. */
    public List<String> step(String line) throws Exception {
        int from = out.size();
        // The -1 limit keeps trailing empty fields, so a trailing tab adds one empty String
        // argument.
        String[] f = line.split("\t", -1);
        if (f[0].equals("call")) {
            call(f[1], Arrays.copyOfRange(f, 2, f.length));
        } else if (f[0].equals("push")) {
            Intent intent = new Intent(f[2]).setClassName(activity, f[1]);
            for (int i = 3; i < f.length; i++) {
                int eq = f[i].indexOf('=');
                // The key ends at the first '=', so a=b=c stores key a with value b=c; each field
                // must contain one.
                intent.putExtra(f[i].substring(0, eq), f[i].substring(eq + 1));
            }
            serve(intent);
        } else {
            print("unknown step\t" + f[0]);
        }
        // Run after every step, so events a call dispatched print after its return line.
        settle();
        return new ArrayList<String>(out.subList(from, out.size()));
    }

    private void call(String name, String[] rawArgs) {
        if (context == null) {
            context = extension.createContext("");
            functions = context.getFunctions();
        }
        FREFunction function = functions.get(name);
        if (function == null) {
            print("no function\t" + name);
            return;
        }
        FREObject[] args = new FREObject[rawArgs.length];
        try {
            for (int i = 0; i < args.length; i++) {
                args[i] = arg(rawArgs[i]);
            }
            print("return\t" + show(function.call(context, args)));
        } catch (Throwable e) {
            print("exception\t" + e);
        }
    }

    private static FREObject arg(String a) throws Exception {
        if (a.startsWith("int:")) return FREObject.newObject(Integer.parseInt(a.substring(4)));
        if (a.startsWith("bool:")) return FREObject.newObject(Boolean.parseBoolean(a.substring(5)));
        if (a.startsWith("buf:")) return new FREByteArray(new byte[Integer.parseInt(a.substring(4))]);
        if (a.startsWith("hex:")) {
            String hex = a.substring(4);
            // Two hex digits per byte: hex:0aff gives 0x0a and 0xff; an odd trailing digit is
            // dropped.
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new FREByteArray(bytes);
        }
        return FREObject.newObject(a);
    }

    private static String show(FREObject value) {
        if (!(value instanceof FREByteArray)) {
            return String.valueOf(value);
        }
        FREByteArray array = (FREByteArray) value;
        // Read between acquire and release; each byte prints as two lower-case hex digits, so -1
        // shows as ff.
        array.acquire();
        StringBuilder hex = new StringBuilder();
        for (byte b : array.getBytes().array()) {
            hex.append(String.format("%02x", b));
        }
        array.release();
        return hex.toString();
    }

    /** Runs the device until it is quiet, then prints what the app shows. */
    public void settle() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        // Passes repeat until one finds no work, since looper tasks, new threads, started
        // services, activities and finishes can each create more.
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // a waiting thread is at rest (a looper or a pool); one that runs is let finish
                while (!threadsBefore.contains(thread) && (thread.getState() == Thread.State.RUNNABLE
                        || thread.getState() == Thread.State.BLOCKED)) {
                    // Waits in 10 ms slices until the thread ends or parks.
                    thread.join(10);
                    busy = true;
                }
            }
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                // The bind intent is not served because start already tied it to the store binder.
                if (!intent.filterEquals(storeBind)) {
                    serve(intent);
                }
                busy = true;
            }
            while ((intent = app.getNextStartedActivity()) != null) {
                Class<?> own = ownClass(intent);
                // Own activity classes are built, set up with the intent and kept; anything else
                // is only printed.
                if (own != null && Activity.class.isAssignableFrom(own)) {
                    activities.add(Robolectric.buildActivity(own.asSubclass(Activity.class), intent).setup());
                } else {
                    print("intent\t" + describe(intent));
                }
                busy = true;
            }
            synchronized (events) {
                for (String event : events) {
                    print(event);
                }
                events.clear();
            }
            for (ActivityController<?> controller : activities) {
                // Reported once, then taken through pause, stop and destroy; the controller stays
                // in the list.
                if (controller.get().isFinishing() && shown.add(controller)) {
                    print("finished\t" + controller.get().getClass().getSimpleName());
                    controller.pause().stop().destroy();
                    busy = true;
                }
            }
            // Lifecycle calls may have posted more main-thread work, which forces another pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
        // Run once after the loop; only AlertDialogs print, as title and message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && shown.add(dialog)) {
                print("dialog\t" + shadowOf((AlertDialog) dialog).getTitle() + "\t" + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast\t" + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Printed once per notification object, as its id, its ticker text (null when unset)
            // and the texts inflated from a custom content view.
            if (shown.add(notification)) {
                StringBuilder texts = new StringBuilder();
                if (notification.contentView != null) {
                    texts(notification.contentView.apply(activity, null), texts);
                }
                print("notification\t" + posted.getId() + "\t" + notification.tickerText + texts);
            }
        }
    }

    /**
     * Depth-first, appending each TextView's text after a tab in child order; a TextView ends the
     * descent.
     */
    private static void texts(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append('\t').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Starts one of the app's own services with the intent, or prints an intent for another app. */
    private void serve(Intent intent) {
        // Anything but the app's own Service class is printed, not run.
        Class<?> own = ownClass(intent);
        if (own == null || !Service.class.isAssignableFrom(own)) {
            print("intent\t" + describe(intent));
            return;
        }
        // The service is created, given one start command with flags 0 and the next id (the first
        // is 1), then destroyed; leftover thread or looper work is picked up by settle.
        Robolectric.buildService(own.asSubclass(Service.class), intent).create().startCommand(0, ++startId).destroy();
    }

    private Class<?> ownClass(Intent intent) {
        // Only explicit intents into the activity's package count; a class missing from the
        // classpath also gives null.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static String describe(Intent intent) {
        return intent + (intent.getExtras() == null ? "" : " " + intent.getExtras());
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /** As the AIR runtime does, delivers the event after the call that sent it. */
    @Override
    public void statusEvent(String code, String level) {
        // Locked because the extension may report from a background thread.
        synchronized (events) {
            events.add("event\t" + code + "\t" + level);
        }
    }

    /**
     * step slices out for its return value.
     */
    private void print(String line) {
        out.add(line);
        System.out.println(line);
    }
}
