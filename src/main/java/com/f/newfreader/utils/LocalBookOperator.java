/*
 * Works through a list of shelf books on an AsyncTask. For each book it writes a cover image file,
 * and for epub files it also reads the author and title from the book itself, updating the
 * ShelfBook objects in place. The listener hears begin and completion on the UI thread, plus a
 * progress call before each book. addLocalBooks must be called before start.
 */
package com.f.newfreader.utils;

import android.os.AsyncTask;

import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.interf.LocalBookOperatorListener;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import rmkj.lib.exception.PRMException;
import rmkj.lib.read.epub.entity.RMEPUBZipObject;
import rmkj.lib.read.epub.parser.PRMEPUBLoader;
import rmkj.lib.utils.RMZipFileUtil;

public class LocalBookOperator {
    LocalBookOperatorListener listener;
    List<ShelfBook> addBooks;
    List<ShelfBook> deleteBooks;

    public LocalBookOperator(LocalBookOperatorListener listener) {
        super();
        this.listener = listener;
    }

    public void addLocalBooks(List<ShelfBook> books) {
        addBooks = books;
    }

    public void removeLocalBooks(List<ShelfBook> books) {
        deleteBooks = books;
    }

    /**
     * Each call runs a new task; AsyncTask needs execute to be called from the UI thread.
     */
    public void start() {
        new OpertionTask().execute();

    }

    private class OpertionTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onOperateBegin();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            listener.onOperateComplete();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int total = addBooks.size();
            // Progress is one-based: values[0] is the zero-based index, so the first of three
            // books reports 1 of 3.
            listener.onOperating(total, values[0] + 1);
        }


        @Override
        protected Void doInBackground(Void... params) {
            doOperation();
            return null;
        }

        public void doOperation() {
            // publishProgress comes before the work, so each count announces the book about to be
            // processed.
            for (int i = 0; i < addBooks.size(); i++) {
                publishProgress(i);
                ShelfBook book = addBooks.get(i);
                doAddBook(book);
            }

        }

        /**
         * Covers go to a path for each book id. pdf and epub keep that path only if writing the
         * cover succeeds, txt gets null, and any other type keeps the path without a cover being
         * written.
         */
        protected void doAddBook(ShelfBook book) {
            String coverPath = FileSystem.sharedInstance().getBookCoverPath(book.getBookId());
            boolean coverStatus = true;
            if (book.getBookFileType().equalsIgnoreCase("pdf")) {
                coverStatus = PDFFileUtil.saveCover(
                        book.getBookLocalPath(), coverPath, 180, 260);
                coverPath = coverStatus ? coverPath : null;
            } else if (book.getBookFileType().equalsIgnoreCase("epub")) {
                coverStatus = RMZipFileUtil.saveCoverTo(book.getBookLocalPath(), coverPath, 180, 260);
                coverPath = coverStatus ? coverPath : null;

                try {
                    RMEPUBZipObject object = PRMEPUBLoader.loadEpubZip(book.getBookLocalPath());
                    // The author is always replaced with the loader's value, while the name is
                    // replaced only when the loader returns a non-empty one.
                    book.setBookAuthor(object.getAuthor());
                    if (object.getBookName() != null && object.getBookName().length() != 0) {
                        book.setBookName(object.getBookName());
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (PRMException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (book.getBookFileType().equalsIgnoreCase("txt")) {
                coverPath = null;
            }
            book.setBookCoverPath(coverPath);
        }
    }
}
