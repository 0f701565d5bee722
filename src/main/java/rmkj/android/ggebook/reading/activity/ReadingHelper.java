/*
 * Opens a ShelfBook in the reader screen that matches its file type. startReading first checks
 * that the book's local file exists and shows a toast if it does not. readBook then starts the
 * EPUB, TXT or PDF reading activity for a result, passing the book under "activity_book_key". The
 * helper also holds a DRMChecker that reports back to it through three empty listener methods.
 */
package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.content.Intent;

import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.Util;

import rmkj.android.ggebook.reading.DRMChecker;
import rmkj.lib.utils.RMFileUtil;

public class ReadingHelper implements DRMChecker.DRMCheckerListener {

    private DRMChecker drmChecker = new DRMChecker(this);
    Activity activity;
    
    public ReadingHelper(Activity activity){
        this.activity = activity;
    }
    @Override
    public void onDecryptBegin(DRMChecker sender) {

    }

    @Override
    public void onDecryptDone(DRMChecker sender) {

    }

    @Override
    public void onDecryptError(DRMChecker sender, String errorMessage) {

    }

    private static final String BOOK_NOTEXIST_STRING = "书籍文件不存在,请删除书籍";
    
    public void startReading(ShelfBook book) {
        // Only a book whose local file is present gets as far as readBook.
        if (RMFileUtil.isFileExist(book.getBookLocalPath())) {
            readBook(book);
        } else {
           
            Util.showToast(activity, BOOK_NOTEXIST_STRING);
           

            return;
        }
    }

    private void beginReadingAfterCheckValid(ShelfBook book) {
        // 没有本地路径时先解密,否则直接打开
        if (book.getBookLocalPath() == null) {
            if (drmChecker.checkFile(book)) {
                drmChecker.startDecrypt(book);
            }
        } else {
            readBook(book);
        }
    }

    private void readBook(ShelfBook book) {
        // Types are compared exactly and case-sensitively, so a value such as "EPUB" gets the
        // unrecognised-type toast, while a null type gets its own message.
        if (book.getBookFileType() == null) {
            Util.showToast(activity, "无法获取书籍类型");
           
        } else if (book.getBookFileType().equals("epub")) {
            Intent intent = new Intent(activity, EpubReadingActivity.class);
            intent.putExtra("activity_book_key",
                    book);
            // All three readers share request code 257, so the caller's result handler cannot tell
            // them apart by the code alone.
            activity.startActivityForResult(intent, 257);
        } else if (book.getBookFileType().equals("txt")) {
            Intent intent = new Intent(activity,
                    TxtReadingActivity.class);
            intent.putExtra("activity_book_key",
                    book);
            activity.startActivityForResult(intent, 257);
        } else if (book.getBookFileType().equals("pdf")) {
            Intent intent = new Intent(activity, PDFReadingActivity.class);
            intent.putExtra("activity_book_key",
                    book);
            activity.startActivityForResult(intent, 257);
        }else{
            Util.showToast(activity, "无法识别书籍类型");
        }
    }
    

}
