/*
 * Keeps string values as files, grouped under a storage key, in the app's private ".SyncStorage"
 * directory. JavaScript reads and writes single values synchronously through methods exposed on
 * the WebView as "_SyncStorageBridge". Through Cordova actions it can also fetch all values of a
 * key at once (getObject) or delete a key's storage (dropStorage). getFolder maps each key to a
 * "main-" and a "tmp-" directory, creates them, and caches the pair in folders. A write goes to
 * the tmp directory and is then renamed into main. Every path built from caller input is checked
 * with isInside before use.
 */
package ru.valdetix.easymerch2.syncstorage;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncStorage extends CordovaPlugin {

    public static final String TAG = "SyncStorage";

    /**
     * Cache from storage key to (main, tmp) directories. The map also serves as the lock for
     * getFolder and dropStorage.
     */
    private final Map<String, Pair<File, File>> folders = new HashMap<>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Find the WebView
        ViewParent webViewParent = (ViewGroup) webView.getView();
        WebView parentWebView = null;
        while (webViewParent != null) {
            if (webViewParent instanceof WebView) {
                parentWebView = (WebView) webViewParent;
                break;
            }
            webViewParent = webViewParent.getParent();
        }

        if (parentWebView == null) {
            Log.e(TAG, "WebView not found");
            return;
        }

        // Exposes the @JavascriptInterface methods under this name. JavaScript calls to them
        // return their results synchronously.
        parentWebView.addJavascriptInterface(this, "_SyncStorageBridge");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "getObject": {
                getObject(args.getString(0), callbackContext);
                break;
            }
            case "dropStorage": {
                dropStorage(args.getString(0), callbackContext);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns the cached pair, or creates both directories. It returns null when a name resolves
     * outside the root: "/../../etc" gives root/main-/../../etc, which resolves above root and is
     * rejected.
     */
    private Pair<File, File> getFolder (String folderName) {
        synchronized (folders) {
            if (folders.containsKey(folderName))
                return folders.get(folderName);

            File storageRoot = this.cordova.getContext().getDir(".SyncStorage", Activity.MODE_PRIVATE);
            File mainDir = new File(storageRoot, "main-" + folderName);
            File tmpDir = new File(storageRoot, "tmp-" + folderName);
            try {
                if (!isInside(storageRoot, mainDir) || !isInside(storageRoot, tmpDir)) {
                    Log.e(TAG, "Folder name outside of storage");
                    return null;
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to resolve folder: " + e.getMessage());
                return null;
            }
            // mkdirs returns false for a directory that already exists, so exists() accepts
            // folders left from earlier runs.
            if ((mainDir.mkdirs() || mainDir.exists()) && (tmpDir.mkdirs() || tmpDir.exists())) {
                Pair<File, File> pair = new Pair<>(mainDir, tmpDir);
                folders.put(folderName, pair);
                return pair;
            }
            else {
                Log.e(TAG, "Folder not created");
                return null;
            }
        }
    }

    private void getObject(String storageKey, CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Pair<File, File> folders = getFolder(storageKey);
                if (folders == null) {
                    callbackContext.error("cannot_create");
                    return;
                }
                File mainDir = folders.first;
                JSONObject data = new JSONObject();
                try {
                    // Each file name in main becomes a key in the result, and files in tmp are
                    // excluded. listFiles returns null when main is not a readable directory,
                    // which gives an empty object.
                    File[] files = mainDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            data.put(file.getName(), readFile(file));
                        }
                    }
                }
                catch (IOException | JSONException e) {
                    callbackContext.error(e.getMessage());
                    return;
                }
                callbackContext.success(data);
            }
        });
    }

    private void dropStorage(String storageKey, CallbackContext callbackContext) {
        this.cordova.getThreadPool().execute(() -> {
            // Holds the lock for the whole deletion. Java monitors are reentrant, so the nested
            // getFolder is allowed, and other getFolder callers wait until the cache entry is
            // gone.
            synchronized (folders) {
                Pair<File, File> folders = getFolder(storageKey);
                if (folders == null) {
                    callbackContext.error("cannot_clear");
                    return;
                }
                // If deleting main fails, tmp is not deleted. The cache entry is removed only on
                // success, so the next access recreates both directories.
                if (deleteRecursive(folders.first) && deleteRecursive(folders.second)) {
                    this.folders.remove(storageKey);
                    callbackContext.success();
                }
                else
                    callbackContext.error("cannot_clear2");
            }
        });
    }

    private boolean deleteRecursive(File dir) {
        // Reverse path order visits children before their parent, so directories are already empty
        // when deleted. A failed single delete is ignored, and true is returned whenever the walk
        // itself succeeds.
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            walk.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(file -> {
                        file.delete();
                    });
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete folder: " + e.getMessage());
            return false;
        }
    }

    private boolean writeToFile(File file, String data) throws IOException {
        // The stream is closed on every path, a failed lock or write included.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            // Closing the writer also closes the stream and its channel, which releases the lock.
            // The validity check keeps release from being called on a lock that is no longer
            // valid.
            FileLock lock = fos.getChannel().lock();
            writer.write(data);
            writer.close();
            if (lock != null && lock.isValid())
                lock.release();
        }
        return file.exists();
    }

    private String readFile(File file) throws IOException {
        // readAllLines splits on any line terminator and the lines are joined with the system
        // separator. On Android "a\r\nb\n" reads back as "a\nb".
        return String.join(System.lineSeparator(), Files.readAllLines(file.toPath()));
    }

    /**
     * Requires a strict descendant. Appending the separator keeps "/data/root2" from matching base
     * "/data/root", and the base itself never counts.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

    /**
     * A null value means delete. The value is fully written in tmp first and then moved into main
     * by one rename inside the same storage root.
     */
    @JavascriptInterface
    public boolean setValue (String storageKey, String valueKey, String value) {
        if (value == null) {
            return removeValue(storageKey, valueKey);
        }
        Pair<File, File> folders = getFolder(storageKey);

        if (folders == null) {
            return false;
        }

        File tmpFile = new File(folders.second, valueKey);
        File newFile = new File(folders.first, valueKey);

        try {
            // A valueKey such as "../x" is rejected, and so is an empty one, because it names the
            // folder itself.
            if (!isInside(folders.second, tmpFile) || !isInside(folders.first, newFile))
                return false;
            if (!writeToFile(tmpFile, value))
                return false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to write value: " + e.getMessage());
            return false;
        }

        return tmpFile.renameTo(newFile);
    }

    @JavascriptInterface
    public String getValue (String storageKey, String valueKey) throws IOException {
        Pair<File, File> folders = getFolder(storageKey);

        if (folders == null) {
            return null;
        }

        File file = new File(folders.first, valueKey);

        // An absent value yields null rather than an exception.
        if (!isInside(folders.first, file) || !file.exists()) {
            return null;
        }

        return readFile(file);
    }

    @JavascriptInterface
    public boolean removeValue (String storageKey, String valueKey) {
        Pair<File, File> folders = getFolder(storageKey);

        if (folders == null) {
            return false;
        }

        File file = new File(folders.first, valueKey);
        try {
            if (!isInside(folders.first, file))
                return false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to resolve value: " + e.getMessage());
            return false;
        }
        // A value that is already absent counts as successfully removed.
        return !file.exists() || file.delete();
    }

}
