/*
 * Lays out per-account and local book storage under the app's database directory and creates
 * folders on demand. Account paths nest as account/<account>/profile and
 * account/<account>/books/<bookId>, with resource, sync/syncache and temp inside each book folder.
 * The shared local book lives under local/books/default, with syncinit inside it. The ensure
 * methods create parent folders first, so asking for a cache or temp folder also creates the
 * account and book folders. Each returns null when a folder can't be made.
 */
package com.melvaren.useragent.util;

import android.content.Context;

import java.io.File;

public class BookPathHelper {

    private String basePath = "";

    public BookPathHelper(Context context) {
        // The database file need not exist; only its parent, the app's database directory, is kept
        // as the base path.
        File file = context.getDatabasePath("temp.sqlite");
        basePath = file.getParent();
    }

    private File ensureAccountDirs(String account) {
        File rootdir = new File(basePath + "/account/" + account);
        File infodir = new File(rootdir, "profile");
        File bookdir = new File(rootdir, "books");
        // Each folder passes if it already exists or mkdirs succeeds; if either fails, the method
        // returns null rather than the account root.
        if ((!infodir.exists() && !infodir.mkdirs())
                || (!bookdir.exists() && !bookdir.mkdirs())) {
            rootdir = null;
        }
        return rootdir;
    }

    private File ensureLocalBooksDir() {
        File rootdir = new File(basePath + "/local/books/default");
        if (!rootdir.exists() && !rootdir.mkdirs()) {
            rootdir = null;
        }
        return rootdir;
    }

    public File getAccountRootDir() {
        return new File(basePath + "/account");
    }

    public String getAccountInfoDbPath(String account) {
        File file = this.ensureAccountDirs(account);
        file = new File(file, "profile");
        return file.getAbsolutePath() + "/accountinfo.mdb";
    }

    public String getBookDbPath(String account, String bookId) {
        File file = this.ensureBookDir(account, bookId);
        return file.getAbsolutePath() + "/jinchuhuobook.bdb";
    }

    public File getAccountBooksDir(String account) {
        File file = this.ensureAccountDirs(account);
        file = new File(file, "books");
        return file;
    }

    public File ensureBookDir(String account, String bookId) {
        File dir = this.getAccountBooksDir(account);
        File bookdir = new File(dir, bookId);
        File rsdir = new File(bookdir, "resource");
        File syndir = new File(bookdir, "sync");
        if ((!rsdir.exists() && !rsdir.mkdirs())
                || (!syndir.exists() && !syndir.mkdirs())) {
            bookdir = null;
        }
        return bookdir;
    }

    public String getDefaultBookDbPath() {
        File bookdir = ensureLocalBooksDir();
        assert bookdir != null;
        return bookdir.getAbsolutePath() + "/" + "jinchuhuobook.bdb";
    }

    /**
     * Returns null if either the default folder or syncinit cannot be created.
     */
    public File getSyncInitDir() {
        File bookdir = ensureLocalBooksDir();
        if (bookdir != null) {
            File initdir = new File(bookdir, "syncinit");
            if (initdir.exists() || initdir.mkdirs()) {
                return initdir;
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups, this creates nothing, and it returns an empty string rather than
     * null when the resource folder is missing.
     */
    public String getResourcePath(String account, String bookId) {
        File dir = this.getAccountBooksDir(account);
        File bookdir = new File(dir, bookId);
        File file = new File(bookdir, "resource");
        if (!file.exists()) {
            return "";
        } else {
            return file.getAbsolutePath();
        }
    }

    /**
     * Going through ensureBookDir makes sure sync exists before syncache is created inside it.
     */
    public File getSyncCacheDir(String account, String bookId) {
        File cachedir = null;
        File bookdir = this.ensureBookDir(account, bookId);
        if (bookdir != null) {
            File file = new File(bookdir, "sync");
            cachedir = new File(file, "syncache");
            if (!cachedir.exists() && !cachedir.mkdirs()) {
                cachedir = null;
            }
        }
        return cachedir;
    }

    public File getTempDir(String account, String bookId) {
        File tempdir = null;
        File bookdir = this.ensureBookDir(account, bookId);
        if (bookdir != null) {
            tempdir = new File(bookdir, "temp");
            if (!tempdir.exists() && !tempdir.mkdirs()) {
                tempdir = null;
            }
        }
        return tempdir;
    }
}
