/*
 * Base for reading screens: before the layout base class sets up, it loads the ShelfBook from the
 * intent and hands it to setShelfBook and setBookName. When the screen closes, finish asks the
 * subclass for the updated book through saveBookRecord. Unless the book is a trial, it writes the
 * four reading-progress columns to the user's RelationTable row and to the book row through xUtils
 * DbUtils. It then returns the book as the activity result under "activity_book_key".
 */
package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.f.newfreader.entities.RelationTable;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.UserManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

public abstract class ReadingBaseActivity<V extends View>
        extends ReadingLayoutBaseActivity<V> {

    private ShelfBook book;
    private final String TAG = "ReadingViewBaseActivity";


    private final int ID_SUBMIT_COMMENT = 163;
    private final int ID_COMMENT_LSIT = 166;


    public ReadingBaseActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The book is fetched and named before super.onCreate runs, so it is set by the time the
        // base class's setup executes.
        book = getBookBean();
        setShelfBook(book);

        setBookName(book);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadCommentData() {
    }


    @Override
    public void onCommentCommit(String comment) {
        if (comment != null && comment.trim().length() == 0) {
            return;
        }
    }

    @Override
    protected boolean isShowComment() {
        // Comments are offered only for books that are not local.
        return !book.isLocal();
    }


    /**
     * 获取书籍
     */
    protected ShelfBook getBookBean() {
        if (book == null) {
            book = this.getIntent().getParcelableExtra(
                    "activity_book_key");
            if (book == null) {
                Log.e("yang", "book is null");
            }
        }
        return book;
    }

    /**
     * 保存阅读进度
     */
    protected abstract ShelfBook saveBookRecord(ShelfBook book);

    @Override
    public void finish() {
        // The subclass's return replaces the field; if it returns null, no database write or
        // result intent happens and the screen simply closes.
        book = saveBookRecord(book);
        if (book != null) {
            // Trial books skip the database entirely but are still returned to the caller as the
            // result.
            if (!book.isTryBuy()) {
                try {
                    DbUtils db = DbUtils.create(getApplicationContext());
                    // Looks up the row that links this book to the current user, matched on both
                    // bookId and userId; progress is copied onto it only if such a row exists.
                    RelationTable rel = db.findFirst(Selector.from(RelationTable.class)
                            .where("bookId", "=", book.getBookId())
                            .and("userId", "=", UserManager.currentUserInfo.getUserId()));
                    if (rel != null) {
                        rel.setReadingChapter(book.getReadingChapter());
                        rel.setReadingCurrentPage(book.getReadingCurrentPage());
                        rel.setReadingProgress(book.getReadingProgress());
                        rel.setReadingTotalPage(book.getReadingTotalPage());
                        db.update(rel, "readingChapter", "readingCurrentPage",
                                "readingProgress", "readingTotalPage");
                    }
                    // The book's own row is updated whether or not a relation row was found.
                    db.update(book, "readingChapter", "readingCurrentPage",
                            "readingProgress", "readingTotalPage");

                } catch (DbException e) {
                    e.printStackTrace();
                }

            }
            Intent in = new Intent();
            in.putExtra("activity_book_key", book);
            setResult(Activity.RESULT_OK, in);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
