/*
 * Shows one search match inside a page view of the book and lets the user step to neighbouring
 * matches. onCreate builds an RMEPUBView, fills the layout with it and initialises it from the
 * shared RMReadController.GLOBAL_DATA, closing the screen if that init throws. It then applies the
 * reading theme and font settings, reads the match from the intent, hands its keyword to the view
 * and, after a short delay, jumps to the match's spine index and position. The previous and next
 * buttons call the view's own search navigation.
 */
package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.f.newfreader.R;
import com.f.newfreader.entities.ShelfBook;

import java.io.IOException;

import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.search.RMSearchSesultItem;
import rmkj.lib.read.view.RMEPUBView;

public class RMWebReadingSearchDetailActivity extends Activity implements View.OnClickListener {

    private LinearLayout llContent;
    private RMEPUBView contentView;

    /**
     * The search list activity puts the tapped RMSearchSesultItem under this key.
     */
    public static final String INTENT_KEY_RESULT = "searchResult";
    public static final String INTENT_KEY_INDEX = "index";

    private RMSearchSesultItem searchResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reading_search_detail_ac);
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        contentView = new RMEPUBView(this);
        llContent.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The book is read from static shared data rather than the intent, so BOOK_INFO must
        // already hold a ShelfBook when this screen opens, or the cast or the path calls fail.
        ShelfBook book = (ShelfBook) RMReadController.GLOBAL_DATA.BOOK_INFO;
        // A failed init is logged and closes the screen, so the view is never used uninitialised.
        try {
            contentView.init(RMReadController.GLOBAL_DATA.object,
                    book.getBookLocalPath(),
                    book.getBookLocalPath());
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.tv_prev).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
        doApplySetting(ReadingSetting.sharedInstance());
        // Must come before the next line, which reads searchResult.keyword.
        getIntentData();
        contentView.setSearchText(searchResult.keyword);
        // 延迟一下
        contentView.postDelayed(new Runnable() {

            @Override
            public void run() {
                contentView.showSearchItem(searchResult.spineIndex, searchResult.indexInSpine);
            }
        }, 100);

    }

    /**
     * Copies background colour, font colour, line spacing and font size from the shared
     * ReadingSetting onto the view.
     */
    protected void doApplySetting(ReadingSetting set) {
        contentView.setBackgroundColor(set.getTheme().backgroundColor);
        contentView.setWebViewFontColor(set.getTheme().fontWebColor, false);
        contentView.setWebViewLineSpace(set.getLineSpace(), false);
        contentView.setWebViewFontSize(set.getFontSize(), false);
    }

    protected void getIntentData() {
        searchResult = (RMSearchSesultItem) getIntent().getSerializableExtra(
                INTENT_KEY_RESULT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_prev:
                doPrev();
                break;
            case R.id.tv_next:
                doNext();
                break;
            case R.id.btn_return:
                finish();
                break;
            default:
                break;

        }
    }

    protected void doNext() {
        contentView.showNextSearchItem();
    }

    protected void doPrev() {
        contentView.showPrevSearchItem();
    }

}
