/*
 * Lets the user browse local folders and zip archives to pick a subtitle file, then hands the
 * choice to SubtitleManager to load. showFileChooser builds a dialog around a ListView whose
 * adapter renders ListItem rows: listFiles lists a folder, listZipEntries lists the subtitle
 * entries of an open archive, and refreshList swaps either result into the adapter. Tapping a row
 * enters a folder, opens a zip or picks a file; a picked zip entry is first copied into the
 * subtitle directory. The one open archive sits in a shared single-slot array, so moving to a
 * folder or the dialog view detaching closes it.
 */
package com.garvelin.cast.util.connectsdkhelper.control.subtitle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.FileUtils;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastPreferences;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SubtitleFileChooser {
    private static final String TAG = SubtitleFileChooser.class.getSimpleName();
    /**
     * Used for inflating views, toasts, error dialogs and saving the chosen folder preference.
     */
    private final Context context;

    public SubtitleFileChooser(Context context) {
        this.context = context;
    }

    public void showFileChooser(String pathToShow, final SubtitleManager.SubtitlesListener subtitlesListener) {
        CastSessionManager sessionManager = CastSessionManager.getInstance((CastPlayerListener) null);
        // This check only warns; execution continues and the chooser still opens when subtitles
        // cannot be shown.
        if (!sessionManager.canShowSubtitles()) {
            Toast.makeText(context, R.string.not_connected_error_message_while_choosing_subtitles, Toast.LENGTH_SHORT).show();
        }

        // A null path falls back to the public Downloads folder.
        if (pathToShow == null) {
            pathToShow = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        final ArrayList<ListItem> fileList = listFiles(pathToShow);
        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
        builder.setTitle( R.string.select_subtitles_file_dialog_title);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.subtitles_file_chooser, null, false);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling reports a null selection so the caller learns nothing was picked.
                subtitlesListener.onSubtitleSelected(null, null, false);
            }
        });

        final AppCompatTextView currentDirectory = (AppCompatTextView) dialogView.findViewById(R.id.current_directory);
        currentDirectory.setText(new File(pathToShow).getAbsolutePath());
        final ListView list = (ListView) dialogView.findViewById(R.id.file_list);
        final Dialog dialog = builder.create();
        final LayoutInflater inflater = LayoutInflater.from(context);
        // A one-element array lets the anonymous listeners replace the archive reference, since
        // captured locals must be final; it holds at most the single archive whose entries are
        // being listed.
        final ZipFile[] openZip = new ZipFile[1];

        final ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(context, R.layout.subtitle_file_list_item){
            // Inside the nested click listener "this" is the listener, so this accessor is how the
            // handler passes the adapter to refreshList.
            ArrayAdapter<ListItem> getAdapter() {
                return this;
            }
            @Override
            public View getView(int position, View convertView, final ViewGroup parent) {
                final ListItem item = getItem(position);
                // Reuses a recycled row when the list offers one and inflates a new one otherwise.
                if (convertView == null){
                    convertView = inflater.inflate(R.layout.subtitle_file_list_item, null);
                }
                TextView nameTextView = (TextView) convertView.findViewById(R.id.subtitle_file_list_item_file_name);
                AppCompatImageView imageView = (AppCompatImageView) convertView.findViewById(R.id.subtitle_file_list_item_image);
                nameTextView.setText(item.getDisplayName());
                // Parent rows get a back arrow and other folders a folder icon; files and zip
                // entries hide the icon.
                if (item.isDirectory()) {
                    imageView.setVisibility(View.VISIBLE);
                    if (item.isParent()) {
                        imageView.setImageResource(R.drawable.ic_arrow_back_black_24dp);
                    } else {
                        imageView.setImageResource(R.drawable.ic_folder_black_24dp);
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                }
                // The listener is set on every bind because a recycled row would otherwise keep
                // the listener of the item it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Branch order matters: folders first (including parent rows, which are
                        // always FileItems), then .zip files, then zip entries, then the remaining
                        // plain files. The FileItem cast holds because listZipEntries adds only
                        // non-directory entries, so any row reporting a directory is a FileItem.
                        if (item.isDirectory()) {
                            FileItem fileItem = (FileItem) item;
                            if (!fileItem.getFile().canRead()) {
                            }
                            // Leaving a zip listing or moving between folders closes any open
                            // archive before the new folder is listed.
                            closeQuietly(openZip[0]);
                            openZip[0] = null;
                            ArrayList<ListItem> files = listFiles(fileItem.getFile().getAbsolutePath());
                            refreshList(files, getAdapter(), list);
                            currentDirectory.setText(fileItem.getFile().getAbsolutePath());
                        } else if (item instanceof FileItem && ((FileItem) item).getFile().getName().toLowerCase().endsWith(".zip")) {
                            try {
                                File f = ((FileItem) item).getFile();
                                // The archive is left open and stored in the shared slot, because
                                // the entry rows read from it when picked. Its listing gets a
                                // parent row for the zip's own folder, so going back returns there
                                // and closes it. A failed open shows an error and keeps the
                                // current list.
                                ZipFile zip = new ZipFile(f.getAbsoluteFile());
                                openZip[0] = zip;
                                ArrayList<ListItem> zipEntries = listZipEntries(((FileItem) item).
                                        getFile().getParentFile().getAbsolutePath(), zip);
                                refreshList(zipEntries, getAdapter(), list);
                                currentDirectory.setText(f.getAbsolutePath());
                                
                            } catch (IOException e) {
                                Log.w(TAG, e);
                                DialogUtils.showErrorDialog(context, context.getString(R.string.generic_error_dialog_title), e.getMessage());
                            }
                        } else if (item instanceof ZipEntryItem) {
                            ZipEntryItem file = (ZipEntryItem) item;
                            // The entry is copied into the subtitle directory under the name
                            // FileUtils.getFileNameFromUrl derives from the entry name.
                            String fileName = FileUtils.getFileNameFromUrl(file.getDisplayName());
                            File subtitleFile = new File(SubtitleManager.getSubtitleDir(), fileName);
                            try {
                                // An existing file of that name is removed first; otherwise its
                                // parent folders are created so the output stream can open.
                                if (subtitleFile.exists()) {
                                    subtitleFile.delete();
                                } else {
                                    subtitleFile.getParentFile().mkdirs();
                                }
                                FileOutputStream output = new FileOutputStream(subtitleFile);
                                FileUtils.copyStream(file.openStream(), output);
                                // Dismissing comes after the copy because it detaches the dialog
                                // view, which closes the archive the entry stream reads from. The
                                // remembered folder is the one holding the zip, not the zip
                                // itself.
                                dialog.dismiss();
                                //Remember the folder the subtitle was chosen from
                                CastPreferences.setStringPref(context, "pref_sub_dir", file.getParentPath());
                                SubtitleManager.getInstance().loadLocalSubtitle(subtitleFile, context, subtitlesListener);
                            } catch (IOException e) {
                                Log.w(TAG, e);
                                DialogUtils.showErrorDialog(context, context.getString(R.string.generic_error_dialog_title), e.getMessage());
                            }
                        } else {
                            // Only plain files reach here, since every zip entry was caught above;
                            // the file's folder is remembered for next time.
                            FileItem fileItem = (FileItem) item;
                            dialog.dismiss();
                            CastPreferences.setStringPref(context, "pref_sub_dir", fileItem.getFile().getParentFile().getAbsolutePath());
                            SubtitleManager.getInstance().loadLocalSubtitle(fileItem.getFile(), context, subtitlesListener);
                        }
                    }
                });
                return convertView;
            }
        };
        // Fills the adapter before attaching it so the first layout already shows the starting
        // folder.
        refreshList(fileList, adapter, list);
        list.setAdapter(adapter);
        // trackDialog takes the dialog's dismiss listener, so the archive is closed when the
        // dialog's view leaves the window.
        dialogView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                closeQuietly(openZip[0]);
                openZip[0] = null;
            }
        });
        SubtitleManager.getInstance().trackDialog(dialog);
        dialog.show();

    }

    /**
     * Replaces every row, then scrolls to the top so a new listing does not open at the old scroll
     * position.
     */
    public void refreshList(List<ListItem> files, ArrayAdapter<ListItem> adapter, ListView list) {
        adapter.clear();
        adapter.addAll(files);
        //Scroll back to top
        list.setSelectionAfterHeaderView();
    }

    @NonNull
    public ArrayList<ListItem> listZipEntries(String parent, ZipFile zip) {
        // Keeps only non-directory entries whose lowercased names end in a subtitle extension, so
        // "Movie.SRT" is listed. Entries stay in archive order, unsorted, and each carries the
        // parent path so a pick can remember that folder.
        Enumeration entries = zip.entries();
        ArrayList<ListItem> fileList;
        fileList = new ArrayList<>();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry) entries.nextElement();
            if (!zipEntry.isDirectory()) {
                String entryName = zipEntry.getName().toLowerCase();
                if (isSubtitleFile(entryName)) {
                    fileList.add(new ZipEntryItem(false, zipEntry, zip, parent));
                }
            }
        }
        // When a parent path is given, a back row for it goes at index 0, above the entries.
        if (parent != null) {
            fileList.add(0, new FileItem(true, new File(parent)));
        }
        return fileList;
    }

    @NonNull
    public ArrayList<ListItem> listFiles(String pathToShow) {
        File dir = new File(pathToShow);
        // File.listFiles returns null for a path that is not a readable directory; that is treated
        // as empty, so the result may hold only the parent row.
        File[] filesArray = dir.listFiles();
        List<File> allFiles;
        if (filesArray != null) {
            allFiles = Arrays.asList(filesArray);
        } else {
            allFiles = new ArrayList<>();
        }
        ArrayList<File> tempList = new ArrayList<>(allFiles);

        // Folders sort before files, then names compare case-insensitively; for example a folder
        // "z", a file "b.srt" and a file "A.srt" come out as z, A.srt, b.srt.
        Collections.sort(tempList, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareFiles((File) o1, (File) o2);
            }

            public int compareFiles(File o1, File o2) {
                if (o1.isDirectory() && !o2.isDirectory()) {
                    return -1;
                }

                if (o2.isDirectory() && !o1.isDirectory()) {
                    return 1;
                }

                return (o1.getName().toLowerCase()).compareTo(o2.getName().toLowerCase());
            }
        });

        List<File> files = new ArrayList<>();
        // Folders are always kept; files only when they have a subtitle extension or end in .zip,
        // matched on the lowercased name.
        for (File file : tempList) {
            if (file.isFile()) {
                String lc = file.getName().toLowerCase();
                if (isSubtitleFile(lc)) {
                    files.add(file);
                } else {
                    if (lc.endsWith(".zip")) {
                        files.add(file);
                    } else if (lc.endsWith(".vtt")) {
                        files.add(file);
                    }
                }
            } else {
                files.add(file);
            }
        }
        ArrayList<ListItem> fileList = new ArrayList<>(files.size());
        for (File file : files) {
            fileList.add(new FileItem(false, file));
        }
        // A back row for the parent folder goes first when one exists; a filesystem root has no
        // parent, so its listing has no back row.
        File parentFile = dir.getParentFile();
        if (parentFile != null) {
            files.add(0, parentFile);
            fileList.add(0, new FileItem(true, parentFile));
        }
        return fileList;
    }

    /**
     * A null archive is ignored, and close failures are logged rather than rethrown so navigation
     * and dialog teardown carry on.
     */
    private static void closeQuietly(ZipFile zip) {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Expects an already lowercased name; every caller lowercases before calling.
     */
    private boolean isSubtitleFile(String lc) {
        return (lc.endsWith(".srt") || lc.endsWith(".vtt") || lc.endsWith(".dfxp") || lc.endsWith(".ttml"));
    }

    /**
     * A row in the chooser list; isParent marks the back row that leads to the enclosing folder.
     */
    private abstract class ListItem {

        public abstract boolean isParent();

        public abstract String getDisplayName();

        public abstract boolean isDirectory();
    }

    /**
     * A subtitle entry inside an open archive; it can only be read while that archive stays open,
     * that is until the user moves to a folder or the dialog view detaches.
     */
    private class ZipEntryItem extends ListItem {
        private final boolean parent;
        private ZipEntry entry;
        private final ZipFile zipFile;
        private final String parentPath;

        public ZipEntryItem(boolean parent, ZipEntry entry, ZipFile zipFile, String parentPath) {
            this.parent = parent;
            this.entry = entry;
            this.zipFile = zipFile;
            this.parentPath = parentPath;
        }

        public InputStream openStream() throws IOException {
            return zipFile.getInputStream(entry);
        }

        @Override
        public boolean isParent() {
            return parent;
        }

        @Override
        public String getDisplayName() {
            // The full entry name, including any folders inside the archive.
            return entry.getName();
        }

        @Override
        public boolean isDirectory() {
            return entry.isDirectory();
        }

        public String getParentPath() {
            return parentPath;
        }
    }

    private class FileItem extends ListItem {
        private final boolean parent;
        private final File file;

        public FileItem(boolean parent, File file) {
            this.parent = parent;
            this.file = file;
        }

        @Override
        public boolean isParent() {
            return parent;
        }

        public File getFile() {
            return file;
        }

        @Override
        public String getDisplayName() {
            // Parent rows are wrapped in the back-to-parent text; a root such as "/" has an empty
            // name, so its absolute path "/" is shown instead.
            String result = file.getName();
            if (parent) {
                if (TextUtils.isEmpty(result)) {
                    result = file.getAbsolutePath();
                }
                result = context.getString(R.string.back_to_parent_folder, result);
            }
            return result;
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }
    }
}
