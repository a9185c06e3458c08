package com.norsavio.aerovisionrentacar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The host's part: creates activities from their Intents, lets work run, reads and saves screens. */
public final class Screens {
    private Screens() {
    }

    /**
     * The caller picks T. If the Intent's component is another class, the cast fails with a
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        // the database helpers leave their connections open: keep those reports out of the output
        CloseGuard.setEnabled(false);
        // a phone has a device id; Robolectric's settings start without one
        if (Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            // A fixed id keeps every run the same.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4806");
        }
        // a phone hands the Intent over through a Parcel: extras arrive as read back (a Hashtable as a HashMap)
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so that it is read from the start.
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The Intent must name a component. An implicit Intent gives a NullPointerException here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Requests started while the activity is created have answered before it is returned.
        settle();
        return activity;
    }

    /** The Intent of the next activity the app started, or null. */
    public static Intent next() {
        // Each call removes the Intent it returns, so every started activity is seen once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs queued main-thread work and waits for the background requests and their answers. */
    public static void settle() {
        // The condition never holds, so this returns after 25 quiet rounds in a row (about 250 ms
        // with no AsyncTask work), or after 1000 rounds.
        waitFor(() -> false, 25);
    }

    /** Lets work run until the condition holds; false when it still does not after about 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 1000);
    }

    /**
     * Only AsyncTask's pool counts as busy, and any busy round starts the quiet count again. Work
     * on other threads is not waited for.
     */
    private static boolean waitFor(BooleanSupplier condition, int quietRounds) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int round = 0; round < 1000 && quiet < quietRounds; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                // The 10 ms sleep lets background threads run. 1000 rounds of 10 ms gives the 10 s
                // limit, plus the time the work itself takes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** Every text shown on the activity and on a dialog over it, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the latest dialog is looked at.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty EditText contributes its hint, since that is what the screen shows.
            CharSequence text = textView.getText().length() == 0 && view instanceof EditText ? textView.getHint() : textView.getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Saves the activity's window, and a showing dialog's window beside it, as PNG files. */
    public static void save(Activity activity, String name) throws Exception {
        draw(activity.getWindow().getDecorView(), new File("target/screens/" + name + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), new File("target/screens/" + name + "-dialog.png"));
        }
    }

    private static void draw(View view, File file) throws Exception {
        // The path is relative to the working directory.
        file.getParentFile().mkdirs();
        // A view that was never laid out has zero size. It is drawn as 1×1, because createBitmap
        // refuses zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
