package sk.dordaro.android.eBookReader.fragment.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Browse file system for a selected file
 *
 */
public class DirectoryBrowserDialog {

    /**
     * Helper file selected event listener
     */
    public interface FileSelectedListener {
        /**
         * Fires when a file was selected
         *
         * @param file The file that was selected
         */
        public void fileSelected(final File file);
    }

    /**
     * Helper directory selected event listener
     */
    public interface DirectorySelectedListener {
        /**
         * Called with the current directory from the select button, or with a directory that has
         * no subdirectories when it is tapped in the list.
         */
        public void directorySelected(File directory);

        /**
         * Called when the chosen entry lies outside external storage or has no parent path.
         */
        public void nothingSelected();
    }

    /**
     * The parent directory ".."
     */
    public static final String PARENT_DIR = "..";

    /* The logger tag */
    public final String TAG = DirectoryBrowserDialog.class.getName();

    /**
     * When true, only readable directories are listed and a "Select directory" button is shown;
     * when false, matching files and directories are listed.
     */
    public final boolean selectDirectoryOption;

    /* The filename extension wanted */
    public String fileEndsWith;

    /* The names listed in the current directory */
    public String[] fileList;

    /* The file list dialog */
    public AlertDialog alertDialog;

    /* The lists of event listeners to notify about a picking action */
    public ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
    public ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();

    /* The path to the current file */
    public File currentPath;

    /**
     * Construct a new directory browser dialog
     *
     * @param path      The start path
     * @param selectDir if true, select a directory, not a file.
     */
    public DirectoryBrowserDialog(File path, boolean selectDir)
    {
        // Set before loading the list, because the filter reads this flag.
        selectDirectoryOption = selectDir;
        if (!path.exists()) {
            // A start path that does not exist falls back to external storage, so currentPath
            // always names an existing directory at construction.
            path = Environment.getExternalStorageDirectory();
        }
        loadFileList(path);
    }

    /**
     * Convenience method to fire a directory selected event
     *
     * @param file The selected directory.
     */
    private void fireDirectorySelectedEvent(final File file)
    {
        dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
            public void fireEvent(DirectorySelectedListener listener) {
                listener.directorySelected(file);
            }
        });
    }

    private void fireDirectoryNotSelectedEvent()
    {
        dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
            public void fireEvent(DirectorySelectedListener listener) {
                listener.nothingSelected();
            }
        });
    }

    /**
     * Convenience method to fire a file selected event
     *
     * @param file The selected file
     */
    private void fireFileSelectedEvent(final File file)
    {
        fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
            public void fireEvent(FileSelectedListener listener) {
                listener.fileSelected(file);
            }
        });
    }

    /**
     * If selectDirectoryOption is false, allows file listeners to be added
     *
     * @param listener The FileSelectedListener
     */
    public void addFileListener(FileSelectedListener listener)
    {
        fileListenerList.add(listener);
    }

    /**
     * If selectDirectoryOption is false, allows file listeners to be removed
     *
     * @param listener The FileSelectedListener
     */
    public void removeFileListener(FileSelectedListener listener)
    {
        fileListenerList.remove(listener);
    }

    /**
     * If selectDirectoryOption is true, allows directory listeners to be added
     *
     * @param listener The DirectorySelectedListener
     */
    public void addDirectoryListener(DirectorySelectedListener listener)
    {
        dirListenerList.add(listener);
    }

    /**
     * If selectDirectoryOption is true, allows directory listeners to be
     * removed
     *
     * @param listener The DirectorySelectedListener
     */
    public void removeDirectoryListener(DirectorySelectedListener listener)
    {
        dirListenerList.remove(listener);
    }

    /**
     * Show file browser dialog
     *
     * @param activity
     */
    public void showDialog(Context activity)
    {
        // Rebuilds the dialog from the current fileList, so call loadFileList first when the
        // directory changes.
        Log.d(TAG, "TEST showDialog...");
        alertDialog = createFileDialog(activity);
        alertDialog.show();
    }

    /**
     * Set a string filter to only show files with a specific extension
     *
     * @param fileEndsWith
     */
    public void setFileEndsWith(String fileEndsWith)
    {
        // Stored in lower case because the filter compares it against the lower-cased file name;
        // null turns filtering off.
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
    }

    public AlertDialog createFileDialog(final Context activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentPath.getPath());
        if (selectDirectoryOption) {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    Log.d(TAG, currentPath.getPath());
                    fireDirectorySelectedEvent(currentPath);
                }
            });
        }
        // The item index matches fileList, so fileList must not change between building the dialog
        // and the click.
        builder.setItems(fileList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                String fileChosen = fileList[which];
                File chosenFile = getChosenFile(fileChosen);

                try {
                    // getParentFile() returns null at the root, and getPath() on it throws; the
                    // catch below handles that case the same way as a path outside external
                    // storage.
                    if (!chosenFile.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
                        fireDirectoryNotSelectedEvent();
                        return;
                    }
                } catch (NullPointerException e) {
                    fireDirectoryNotSelectedEvent();
                    return;
                }

                if (chosenFile.isDirectory()) {
                    // In directory mode a directory is only entered when it has subdirectories;
                    // otherwise tapping it selects it as the final choice.
                    boolean lowerLevelChildFound = !selectDirectoryOption || containsDirChild(chosenFile);
                    if (lowerLevelChildFound) {
                        loadFileList(chosenFile);
                        // The old dialog is closed before a new one opens for the new directory,
                        // so only one browser is shown at a time.
                        dialog.cancel();
                        dialog.dismiss();
                        showDialog(activity);
                    } else {
                        fireDirectorySelectedEvent(chosenFile);
                    }
                } else {
                    fireFileSelectedEvent(chosenFile);
                }
            }
        });

        // Back cannot close the dialog; it ends only by selecting or through dismissDialog().
        builder.setCancelable(false);

        // show() already displays the dialog, and showDialog shows it again.
        return builder.show();
    }

    private boolean containsDirChild(File file)
    {
        // listFiles() returns null when the directory cannot be read.
        File[] subdirs = file.listFiles();
        if (subdirs == null) return false;
        for (File subdir : subdirs) {
            if (subdir.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    private File getChosenFile(String fileChosen) {
        if (fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
        else return new File(currentPath, fileChosen);
    }

    private void loadFileList(File path) {
        this.currentPath = path;
        List<String> r = new ArrayList<String>();
        if (path.exists()) {
            // ".." is left out at the file system root, where there is no parent.
            if (path.getParentFile() != null) r.add(PARENT_DIR);
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    boolean result = false;
                    // Unreadable entries are hidden in both modes.
                    if (!sel.canRead()) {
                        return false;
                    }
                    if (selectDirectoryOption) result = sel.isDirectory();
                    else {
                        // A null extension lets every file through; the suffix test has no dot, so
                        // "pub" would also match "epub".
                        boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
                        result = endsWith || sel.isDirectory();
                    }
                    return result;
                }
            };
            // list() returns null when the directory cannot be read.
            String[] listedNames = path.list(filter);
            if (listedNames != null) {
                for (String file : listedNames) {
                    r.add(file);
                }
            }
        }
        // With a path that does not exist, the list is empty and has no "..".
        fileList = r.toArray(new String[]{});
    }

    public void dismissDialog()
    {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
            alertDialog.dismiss();
        }
    }
}
