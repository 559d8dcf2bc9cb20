// Stand-in for the Drive API of Google Play services (play-services-drive, served by no registry here; the
// service behind it is shut down), written from cards/Backup's calls. It keeps folders and files (title,
// MIME type, description, contents, trashed) in the folder "drive" under the app's files dir.
// This class is the stand-in's own storage: each item is <id>.properties (its metadata and parent
// folder), and a file's contents are in <id>. The root folder's id is "root".
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class LocalDrive {

    static final String ROOT_ID = "root";
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    static final Status OK = new Status(Status.SUCCESS, null);

    private LocalDrive() {
    }

    static File dir(GoogleApiClient client) {
        File dir = new File(client.getContext().getFilesDir(), "drive");
        dir.mkdirs();
        return dir;
    }

    static Properties read(File dir, String id) {
        File file = new File(dir, id + ".properties");
        if (!file.isFile())
            return null;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            return properties;
        } catch (IOException e) {
            return null;
        }
    }

    /** Records a new item in folder parentId; a file's contents must already be in <id>. */
    static Status create(File dir, String id, String parentId, MetadataChangeSet changeSet, String mimeType) {
        if (!ROOT_ID.equals(parentId) && read(dir, parentId) == null)
            return new Status(Status.INTERNAL_ERROR, "No folder " + parentId);
        Properties properties = new Properties();
        properties.setProperty("parent", parentId);
        properties.setProperty("title", changeSet.title == null ? "Untitled" : changeSet.title);
        properties.setProperty("mimeType", mimeType);
        if (changeSet.description != null)
            properties.setProperty("description", changeSet.description);
        properties.setProperty("trashed", "false");
        properties.setProperty("modified", Long.toString(System.currentTimeMillis()));
        try (OutputStream out = new FileOutputStream(new File(dir, id + ".properties"))) {
            properties.store(out, null);
            return OK;
        } catch (IOException e) {
            return new Status(Status.INTERNAL_ERROR, e.toString());
        }
    }

    static List<Metadata> children(File dir, String parentId) {
        List<Metadata> children = new ArrayList<>();
        String[] names = dir.list();
        if (names == null)
            return children;
        for (String name : names) {
            if (!name.endsWith(".properties"))
                continue;
            String id = name.substring(0, name.length() - ".properties".length());
            Properties properties = read(dir, id);
            if (properties != null && parentId.equals(properties.getProperty("parent")))
                children.add(new Metadata(new DriveId(id), properties));
        }
        return children;
    }
}
