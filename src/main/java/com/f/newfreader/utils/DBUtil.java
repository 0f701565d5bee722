/*
 * Turns reading-note records into per-book summary models for a note list, and holds the SQL that
 * selects those records.
 */
package com.f.newfreader.utils;

import com.f.newfreader.entities.UserNoteModel;

import java.util.ArrayList;
import java.util.List;

import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingNote;

public class DBUtil {
    /**
     * Picks, for each book_key, the row whose create_time equals that book's latest, filtered by
     * the bound loginName; two rows sharing the latest time both appear.
     */
    public static final String NOTE_BOOK_LIST = "select * from tb_book_notes a where create_time=" +
            "(select max(create_time) from tb_book_notes where book_key=a.book_key) and loginName=?";


    /**
     * Returns an empty list, never null, when the input is null or empty.
     */
    public static List<UserNoteModel> getDBList(List<RMReadingNote> rm_ReadingNotes, RMReadingManager myRmReadingManager) {
        List<UserNoteModel> notelist = new ArrayList<UserNoteModel>();
        if (null != rm_ReadingNotes && rm_ReadingNotes.size() > 0) {
            for (RMReadingNote model : rm_ReadingNotes) {
                String bookKey = model.bookKey;
                // The generic fields map as object to name, object1 to cover and object2 to
                // author.
                String bookName = model.object;
                String bookAuthor = model.object2;
                String bookCover = model.object1;
                String time = model.createDate;
                // Runs one note-count query per record, so cost grows with the number of books.
                int noteCount = myRmReadingManager.getNoteSize(bookKey);
                
                UserNoteModel userNoteModel=new UserNoteModel();
                userNoteModel.setBookAuthor(bookAuthor);
                userNoteModel.setBookCover(bookCover);
                userNoteModel.setBookKey(bookKey);
                userNoteModel.setBookName(bookName);
                userNoteModel.setLastTime(time);
                // The count is stored as a string.
                userNoteModel.setNoteCount(String.valueOf(noteCount));
                
                notelist.add(userNoteModel);
                
            }
        }
        return notelist;
    }

}
