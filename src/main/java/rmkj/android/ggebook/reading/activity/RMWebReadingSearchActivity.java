/*
 * Lets the user search the open book for a keyword, lists the matches and opens a detail screen
 * for a tapped match. onCreate wires the views, pre-fills the search box from the intent, and
 * creates the RMSearcher and the list adapter. A tap on the search icon shows a progress dialog,
 * clears the list and calls doSearch, which passes the box text to the searcher with this activity
 * as listener. Each onSearchItemComplete callback closes the dialog and appends its items, so
 * results build up across callbacks until onDestroy cancels the searcher.
 */
package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.f.newfreader.R;

import java.util.List;

import rmkj.android.ggebook.reading.adapter.DocumentSearchAdapter;
import rmkj.lib.read.search.RMSearchSesultItem;
import rmkj.lib.read.search.RMSearcher;

public class RMWebReadingSearchActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        RMSearcher.OnRMSearchListener {

    /**
     * Extra key a caller can use to pass a keyword that pre-fills the search box; a null or empty
     * value leaves the box as laid out.
     */
    public static final String INTENT_KEY_KEYWORD = "keyword";

    private EditText searchET;
    private ListView mListView;
    private DocumentSearchAdapter adapter;
    private RMSearcher mSearcher;

    private String keyword;

    private ProgressDialog progress;

    /**
     * Keeps one dialog per search: the first call builds it, a call while it exists only changes
     * the message, and after closeProgress nulls the field the next call builds a new one.
     */
    protected void showProgress(String message) {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setTitle("");
            progress.setMessage(message);
            progress.setCanceledOnTouchOutside(false);
        } else {
            progress.setMessage(message);
        }
        progress.show();
    }

    public void closeProgress() {
        if (progress != null) {
            progress.cancel();
            // Clearing the field makes repeated calls harmless, since this runs on every result
            // callback and again in onDestroy.
            progress = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reading_search);
        searchET = (EditText) findViewById(R.id.et_search);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.iv_search).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.lv_search);
        mListView.setOnItemClickListener(this);
        // Must run after searchET is found, because getIntentData writes the keyword into it.
        getIntentData();
        mSearcher = new RMSearcher();
        adapter = new DocumentSearchAdapter(this);
        mListView.setAdapter(adapter);
    }

    protected void getIntentData() {
        keyword = getIntent().getStringExtra(INTENT_KEY_KEYWORD);
        if (keyword != null && keyword.length() > 0) {
            searchET.setText(keyword);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.iv_search:
                showProgress("正在搜索...");
                // Results are appended per callback, so the old list is cleared first to keep the
                // previous query's matches out of the new one.
                adapter.clear();
                doSearch();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        Intent in = new Intent(this, RMWebReadingSearchDetailActivity.class);
        // The tapped result is passed as an extra under the detail screen's key, where it is read
        // back with getSerializableExtra.
        RMSearchSesultItem item = (RMSearchSesultItem) parent.getItemAtPosition(position);
        in.putExtra(RMWebReadingSearchDetailActivity.INTENT_KEY_RESULT, item);
        startActivity(in);
    }

    public void doSearch() {
        String searchKey = searchET.getText().toString();
        if (searchKey != null && searchKey.length() >= 0) {
            mSearcher.searchFile(searchKey, this);
        }
    }

    @Override
    public void onSearchItemComplete(int indexInArray, String spineHref,
            List<RMSearchSesultItem> items) {
        // Only the first callback of a search finds a dialog to close; later ones see a null field
        // and just append.
        closeProgress();
        adapter.append(items);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the searcher to stop before the activity goes away; mSearcher is null only if
        // onCreate did not reach its creation.
        if (mSearcher != null) {
            mSearcher.cancelSearch();
        }
        closeProgress();
    }
}
