/*
 * Builds the app's storage paths from the xUtils disk cache directory and exposes them through one
 * shared instance. initNewInstance must run first, since sharedInstance only returns what it
 * created. Construction fills in the root, books and caches directories and creates the latter
 * two; every path method builds on those fields.
 */
package com.f.newfreader.utils;

import android.content.Context;
import android.util.Log;

import com.f.newfreader.entities.ShelfBook;
import com.lidroid.xutils.util.OtherUtils;

import java.io.File;

import rmkj.lib.utils.RMFileUtil;

public class FileSystem {
    private static FileSystem instance = null;

    /**
     * Returns null until initNewInstance has been called.
     */
    public static FileSystem sharedInstance() {
        return instance;
    }

    /**
     * Later calls return the existing instance and ignore their context.
     */
    public static FileSystem initNewInstance(Context context) {
        if (instance == null) {
            instance = new FileSystem(context);
        }
        return instance;
    }

    private Context context;

    private FileSystem(Context applicationContext) {
        context = applicationContext;
        // The boolean result is discarded here.
        isValid();
    }

    protected String getAppRoot() {
        String rootDir = OtherUtils.getDiskCacheDir(this.context, "");
        Log.i("FileSystem", "rootDir:\t" + rootDir);
        return rootDir;
    }

    private String sdCardRoot;
    private String bookRootDir;
    private String cacheDir ;

    public String getSDCardRoot() {
        return sdCardRoot;
    }
    
    public boolean isValid() {
        sdCardRoot = getAppRoot();
        // On a null root the book and cache fields are left unset.
        if (sdCardRoot == null) {
            return false;
        }
        // The root string gets "books" and "caches" appended directly, with no separator inserted.
        this.bookRootDir = sdCardRoot + "books";
        this.cacheDir = sdCardRoot + "caches";
        RMFileUtil.createDir(bookRootDir);
        RMFileUtil.createDir(cacheDir);
        return true;
    }

    /**
     * For user u and book 7 this gives bookRootDir/u/tmp/7.
     */
    public String getUserBookInstalledTmpFolder(String user, String bookId) {
        String userRoot = bookRootDir + File.separator + user;
        return userRoot + File.separator + "tmp"
                + File.separator + bookId;
    }

    /**
     * Installed books sit under the root itself, not the books directory, with a dot before the
     * type.
     */
    public String getUserBookInstalledPath(String bookId, String bookType) {
        return sdCardRoot + File.separator + "installed"
                + File.separator + bookId + "."
                + bookType;
    }

    public String getUserBookDownloadPath(String bookId, String bookType) {
        // The type is appended with no dot, so a dot must already be part of bookType.
        return bookRootDir + File.separator + bookId+ bookType;
    }

    /**
     * Only files directly inside books/content whose path contains "_try" are deleted;
     * subdirectories are not searched.
     */
    public void clearTryFile() {
        String downDir = bookRootDir + File.separator + "content";
        File fDir = new File(downDir);
        if (fDir.exists() && fDir.isDirectory()) {
            File[] files = fDir.listFiles();
            for (File temp : files) {
                if (temp.getPath().contains("_try")) {
                    temp.delete();
                }
            }
        }
    }

    public String getBookContentCachesDir(ShelfBook book) {
        return cacheDir+ File.separator + "books" + File.separator + book.getBookId();
    }

    public void clearReadingCache() {
        RMFileUtil.deleteDirChild(cacheDir);
    }
    
    public String getBookDRMCachesDir(ShelfBook book){
        // Uses the app's external files "books" directory, separate from the cache root.
        File path = context.getExternalFilesDir("books");
        if(!path.exists()){
            path.mkdirs();
        }
        File bookFile = new File(path.getPath(),book.getBookId());
        return bookFile.getPath();
    }

    public String getBookCoverPath(final String bookId) {
        // Covers are kept flat in the cache directory as bookId.cover.
        return cacheDir +File.separator + bookId + ".cover";
    }
}
