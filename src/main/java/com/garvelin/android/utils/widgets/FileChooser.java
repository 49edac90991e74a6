/*
 * Shows a one-level file browser in a dialog and reports either a chosen file's path or a cancel
 * through FileChooserListener. showFiles() resolves a start directory, lists it with folders first
 * and names sorted case-insensitively, and puts a "back to parent" row on top when a parent
 * exists. Tapping a folder dismisses the dialog and calls showFiles() again for that folder, so
 * navigation is a chain of new dialogs. Choosing a file stores its folder in preferences, and the
 * next call with an empty path starts there.
 */
package com.garvelin.android.utils.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.garvelin.android.utils.R;
import com.garvelin.android.utils.PrefsUtils;
import com.garvelin.android.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooser {
    private final Context context;

    public FileChooser(Context context) {
        this.context = context;
    }

    /**
     * Path order: inputPath, then the saved preference, then the public Downloads directory, each
     * used only when the one before is null or empty.
     */
    public void showFiles(String inputPath, final FileChooserListener listener) {
        String path = inputPath;
        if (TextUtils.isEmpty(path)) {
            path = PrefsUtils.getPrefs(context).getString("pref.utils.file.chooser.path", null);
            if (TextUtils.isEmpty(path)) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }
        }
        File dir = new File(path);
        // listFiles() returns null when the path is not a readable directory; an empty list is
        // used then, so the dialog shows only the parent row.
        File[] array = dir.listFiles();
        List<File> listOfFile;
        if (array != null) {
            listOfFile = Arrays.asList(array);
        } else {
            listOfFile = new ArrayList<>();
        }
        ArrayList<File> tempList = new ArrayList<>(listOfFile);

        /*Sort the files*/
        Collections.sort(tempList, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                return compareFiles((File) o, (File) o2);
            }

            // Directories sort before files, then names compare case-insensitively. For example
            // "docs/", "Alpha.txt", "beta.txt": the folder comes first, then "Alpha" before "beta"
            // regardless of case.
            public int compareFiles(File lhs, File rhs) {

		        /*Keeps directories on top*/
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    return -1;
                } else if (rhs.isDirectory() && !lhs.isDirectory()) {
                    return 1;
                }

                /*sorts directories and files A-Z*/
                if (lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase()) < 0) {
                    return -1;
                } else if (lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase()) > 0) {
                    return 1;
                }
                return 0;
            }
        });

        final List<File> files = new ArrayList<>();

        // Every entry is copied in sorted order, so files and fileList stay index-aligned with the
        // adapter rows.
        for (File a : tempList) {
            if (a.isFile()) {
                final String al = a.getName().toLowerCase();
                files.add(a);
            } else {
                files.add(a);
            }
        }
        ArrayList<String> fileList = new ArrayList<>(files.size());
        for (File f : files) {
            fileList.add(f.getName());
        }

        // The parent is inserted at index 0 of both lists so row positions still match files. At
        // the filesystem root the parent's name is empty, so its absolute path, such as "/", is
        // shown instead.
        if (dir.getParentFile() != null) {
            files.add(0, dir.getParentFile());
            String name = dir.getParentFile().getName();
            if (TextUtils.isEmpty(name)) {
                name = dir.getParentFile().getAbsolutePath();
            }
            fileList.add(0, context.getString(R.string.back_to_parent_folder, name));
        }

        // This is the caller's original path, possibly empty. It is the fallback when an
        // unreadable folder has no parent.
        final String finalPath = inputPath;
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
        builder.setTitle(R.string.select_a_file_dialog_title);

        View customView = LayoutInflater.from(context).inflate(R.layout.file_chooser, null, false);
        builder.setView(customView);
        builder.setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onCancel();
            }
        });

        final AppCompatTextView currentDirectory = (AppCompatTextView) customView.findViewById(R.id.current_directory);
        currentDirectory.setText(dir.getAbsolutePath());
        ListView list = (ListView) customView.findViewById(R.id.file_list);

        // Created before the click listener so that each row tap can dismiss this dialog before
        // opening the next one.
        final Dialog d = builder.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {
                d.dismiss();
                File file = files.get(index);
                final String filePath = file.getAbsolutePath();
                File parentFile = file.getParentFile();
                if (file.isDirectory()) {
                    // An unreadable folder shows a toast and reopens its parent instead, for
                    // example tapping an unreadable "/data" lists "/" again.
                    if (file.canRead()) {
                        showFiles(filePath, listener);
                    } else {
                        Toast.makeText(context, R.string.unable_to_browse_folder_error_message, Toast.LENGTH_LONG).show();
                        showFiles(parentFile == null ? finalPath : parentFile.getAbsolutePath(),
                                listener);
                    }
                } else {
                    // Saving the parent folder makes the next showFiles() call with an empty path
                    // open where this file was found.
                    PrefsUtils.savePref(context, "pref.utils.file.chooser.path", parentFile.getAbsolutePath());
                    listener.onFileSelected(filePath);
                }
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                R.layout.file_chooser_item, fileList.toArray(new String[0]));

        list.setAdapter(adapter);

        // The context must be an Activity here or the cast throws. The dialog is skipped when that
        // activity is no longer alive.
        if (UiUtils.isActivityAlive((Activity) context)) {
            d.show();
        }

    }

    public interface FileChooserListener {
        void onFileSelected(String file);

        void onCancel();
    }
}
