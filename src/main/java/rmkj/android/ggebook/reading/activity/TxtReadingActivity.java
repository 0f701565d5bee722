/*
 * Reader for plain-text books built on RMWebReadingActivity. getDocumentView creates an RMEPUBView
 * and wraps it in an RMReadController tied to the book path and the current user id. It registers
 * this activity for JS clicks, page and spine changes along with the inherited selection listener,
 * then loads the text using a cache directory from FileSystem. onClickMenu opens
 * TxtReadingMenuActivity with the book.
 */
package rmkj.android.ggebook.reading.activity;

import android.content.Intent;
import android.os.Bundle;

import com.f.newfreader.utils.FileSystem;
import com.f.newfreader.utils.UserManager;

import rmkj.lib.read.RMReadController;
import rmkj.lib.read.view.RMEPUBView;

public class TxtReadingActivity extends RMWebReadingActivity {

    @Override
    public RMEPUBView getDocumentView(Bundle saveInstance) {
        epubview = new RMEPUBView(this);
        container = new RMReadController(epubview,
                book.getBookLocalPath(),
                UserManager.currentUserInfo.getUserId());
        container.setOnJSClick(this);
        container.setOnPageChaneListener(this);
        container.setOnSpineChangedListener(this);
        container.setOnSelectionListener(selectionListener);
        container.loadTxt(book.getBookLocalPath(),
                FileSystem.sharedInstance().getBookContentCachesDir(book), this);
        return epubview;
    }


    @Override
    public void onClickMenu() {
        Intent in = new Intent(this, TxtReadingMenuActivity.class);
        // A missing author is filled in from the loaded view before the book is put into the
        // intent, so the menu screen receives it.
        if(book.getBookAuthor() ==null) {
            book.setBookAuthor(epubview.getBookAuthor());
        }
        in.putExtra("activity_book_key", book);
        // Request code 1 marks the result as coming back from the text menu.
        startActivityForResult(in, 1);
    }


}
