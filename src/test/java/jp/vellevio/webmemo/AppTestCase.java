/*
 * Base class for the Robolectric tests. Before each test it marks external storage as mounted,
 * sets up ConfigInitProvider under the given authority, and swaps the AsyncTask executor for one
 * that runs each task inline, so a task has finished when execute returns. The static helpers
 * drain the main looper, collect the text of visible text views, and write UTF-8 files.
 */
package jp.vellevio.webmemo;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.b.ConfigInitProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device does before its first screen (storage mounted, the providers
 * created at start-up), runs AsyncTasks at once, and reads what a view shows.
 */
public abstract class AppTestCase {

    @Before
    public void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(ConfigInitProvider.class, "jp.vellevio.webmemo.firebaseinitprovider");
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** Runs what is queued on the main thread, and what that queues, until nothing is left. */
    public static void settle() {
        // Ten idle passes in a row give work posted by one pass's tasks further passes to run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the shown text views under view, depth first. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is invisible or gone ends the walk for its whole subtree, even where its
        // children are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** Writes the text to the file, making its folders. */
    public static void write(File file, String text) throws IOException {
        // The file must have a folder part, since getParentFile is used without a null check. An
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
