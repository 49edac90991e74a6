/*
 * Describes a folder as a chain of DirectoryInfo objects linked through their parents, built from
 * a file path, from a listed FolderEntry or from JSON. The JSON form nests each parent under a
 * "parent" key, the same shape Server2.entryToJson writes, so a folder can be stored as text and
 * rebuilt. Equality and hashing look only at the id.
 */
package com.garvelin.cast.dcasu.server;

import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryInfo {
    private static final String TAG = DirectoryInfo.class.getSimpleName();
    private DirectoryInfo parent;
    private String title;
    private String id;

    public DirectoryInfo(DirectoryInfo parent, String title, String id) {
        this.parent = parent;
        this.title = title;
        this.id = id;
    }

    /** The folder holding the path, with its own parents up to the root; null for the root. */
    public static DirectoryInfo parentOf(String path) {
        File parent = new File(path).getParentFile();
        // Recurses on each ancestor, so "/a/b/c.mkv" yields folder "b" (id "/a/b"), whose parent
        // is "a" (id "/a"), whose parent is the entry for "/", which has no parent; a bare name
        // such as "c.mkv" has no parent folder and gives null.
        return parent == null ? null : new DirectoryInfo(parentOf(parent.getPath()), parent.getName(), parent.getPath());
    }

    public DirectoryInfo(FolderEntry directory) {
        this(directory.getParent(), directory.getName(), directory.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DirectoryInfo that = (DirectoryInfo) o;

        // Two instances with the same id are equal even when their titles or parents differ.
        if (getId() != null ? !getId().equals(that.getId()) : that.getId() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

    public DirectoryInfo getParent() {
        return parent;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public static DirectoryInfo fromJson(String desc) {
        DirectoryInfo directoryInfo = null;

        try {
            JSONObject json = new JSONObject(desc);

            directoryInfo = fromJsonObject(json);
        } catch (JSONException e) {
            // Malformed text or a missing "id" key ends up here, and the method returns null.
            Log.w(TAG, "Error parsing json " + desc, e);
        }

        return directoryInfo;
    }

    private static DirectoryInfo fromJsonObject(JSONObject json) throws JSONException {
        DirectoryInfo directoryInfo;
        String displayName = null;

        if (json.has("displayName")) {
            displayName = json.getString("displayName");
        }

        String id = json.getString("id");

        // Each nested "parent" object is parsed by this same method, so the chain is as deep as
        // the nesting, and an object without "parent" becomes the root.
        if (json.has("parent")) {
            json = json.getJSONObject("parent");
            directoryInfo = new DirectoryInfo(fromJsonObject(json), displayName, id);
        } else {
            directoryInfo = new DirectoryInfo(null, displayName, id);
        }

        return directoryInfo;
    }

    public boolean isRoot() {
        return getParent() == null;
    }
}
