/*
 * Menu screen that switches one ListView between the contents, bookmarks and notes of the open
 * book. onCreate measures the screen to size the tabs, initWidget wires the views and drops to two
 * tabs for PDF, and then the contents tab is selected by calling onClick directly. A tab click
 * records the tab, recolours the labels, slides the selector image via onTabChange, builds that
 * tab's adapter from the subclass on first use and shows it. After every click a hint appears when
 * the list has no adapter or no rows. Row taps are routed by the current tab to onDirItemClick,
 * onBookMarkItemClick or onNoteItemClick.
 */
package rmkj.android.ggebook.reading.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.utils.Util;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.android.ggebook.reading.view.OnReadingMenuListener;

public abstract class ReadingMenuBaseActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener, OnReadingMenuListener {

    private TextView tvBookName;
    private TextView tvBookAuthor;
    private ListView mListView;


    public static final String KEY_RESULT_DIR = "page";

    private BaseAdapter menuAdapter;
    private BaseAdapter noteAdapter; // 笔记
    private BaseAdapter bookmarkAdapter;
    /**
     * Holds the view id of the selected tab rather than a position; it stays 0 until a tab is
     * chosen, and onItemClick then ignores taps.
     */
    private int currentTab = 0;
    private TextView diretctory,bookmark,note,hintTV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reading_act_menu);
        

       
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int screenWidth = dm.widthPixels; 
        // The width left after 32 dp of margin is split into equal tab widths. For example, on a
        // 1080 px screen where 32 dp is 96 px, three tabs get (1080 - 96) / 3 = 328 px each and
        // two tabs get 492 px; integer division drops any remainder.
        offsetthree = (screenWidth - Util.dpToPx(this, 32))/3;
        offsettwo = (screenWidth - Util.dpToPx(this, 32)) /2;
        // The offsets must be set first because initWidget sizes the selector from them, and
        // onClick can only run after initWidget has found the views.
        initWidget(getDocType());
        // Selects the contents tab at start. currentIndex is already 0, so onTabChange(0) builds
        // no animation and the selector stays where it is.
        onClick(findViewById(R.id.reading_menu_tv_directory));
    }
    
    private int offsetthree;
    private int offsettwo;

    public void setBookAuthor(String bookAuthor) {
        tvBookAuthor.setText(bookAuthor);
    }

    public void setBookName(String bookName) {
        tvBookName.setText(bookName);
    }

    public void initWidget(BookConfig.DOC_TYPE doc_type) {
        // 返回
        findViewById(R.id.mlback).setOnClickListener(this);
        selectbg = (ImageView)findViewById(R.id.selectbg);
        ViewGroup.LayoutParams params =selectbg.getLayoutParams();
        // The selector image is one tab wide, three-way by default; the PDF case below widens it
        // to half.
        params.width=offsetthree;
        selectbg.setLayoutParams(params);
        mListView = (ListView) findViewById(R.id.reading_menu_lv_list);
        mListView.setOnItemClickListener(this);
        tvBookName = (TextView) findViewById(R.id.tv_menu_name);
        tvBookAuthor = (TextView) findViewById(R.id.tv_menu_author);
        findViewById(R.id.reading_menu_tv_note).setOnClickListener(this);
        hintTV = (TextView)findViewById(R.id.reading_menu_hint);
        diretctory = (TextView)findViewById(R.id.reading_menu_tv_directory);
        bookmark = (TextView)findViewById(R.id.reading_menu_tv_bookmark);
        note = (TextView)findViewById(R.id.reading_menu_tv_note);
        // PDF books get a two-tab background with the notes tab hidden, which makes bookmarks the
        // right-hand tab; every other type keeps all three tabs.
        switch (doc_type) {
            case PDF:
                findViewById(R.id.listtabbg_).setBackgroundResource(R.drawable.listtabtwo);
                findViewById(R.id.reading_menu_tv_note).setVisibility(View.GONE);

                params.width=offsettwo;
                selectbg.setLayoutParams(params);
                break;
            default:
                break;
        }

    }

    private ImageView selectbg;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reading_menu_tv_directory:
                // Stored so onItemClick can send row taps to the handler for this tab.
                currentTab = v.getId();
                selectbg.setImageResource(R.drawable.menuleft);
                bookmark.setTextColor(getResources().getColor(R.color.software_textColor_selected));
                note.setTextColor(getResources().getColor(R.color.software_textColor_selected));
                diretctory.setTextColor(getResources().getColor(R.color.white));
                 onTabChange(0);
                // Each adapter is requested from the subclass once and then reused when the user
                // returns to the tab; only updateNoteAdapter replaces one.
                if (menuAdapter == null) {
                    menuAdapter = getDirAdapter();
                }
                mListView.setDivider(new ColorDrawable(0xffe1e0c1));
                mListView.setDividerHeight(1);
                mListView.setAdapter(menuAdapter);

                break;
            case R.id.reading_menu_tv_bookmark:
                currentTab = v.getId();
                // The bookmark tab is the middle of three tabs for text and EPUB but the
                // right-hand of two for PDF, so it picks a different selector image.
                switch (getDocType()) {
                    case PDF:
                        selectbg.setImageResource(R.drawable.menuright);
                        break;
                    case TEXT:
                    case EPUB:
                        selectbg.setImageResource(R.drawable.menumiddle);
                        break;
                    default:
                        break;
                }
                note.setTextColor(getResources().getColor(R.color.software_textColor_selected));
                diretctory.setTextColor(getResources().getColor(R.color.software_textColor_selected));
                bookmark.setTextColor(getResources().getColor(R.color.white));


                onTabChange(1);
                if (bookmarkAdapter == null) {
                    bookmarkAdapter = getBookMarkAdapter();
                }
                mListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                mListView.setDividerHeight(20);
                mListView.setAdapter(bookmarkAdapter);

                break;
            case R.id.reading_menu_tv_note:
                currentTab = v.getId();
                selectbg.setImageResource(R.drawable.menuright);
                diretctory.setTextColor(getResources().getColor(R.color.software_textColor_selected));
                bookmark.setTextColor(getResources().getColor(R.color.software_textColor_selected));
                note.setTextColor(getResources().getColor(R.color.white));
                onTabChange(2);
                switch (getDocType()) {
                    case PDF:
                        // PDF has no notes list, so the adapter is removed and the hint below
                        // reports no data.
                        mListView.setAdapter(null);
                        break;
                    case TEXT:
                    case EPUB:
                        if (noteAdapter == null) {
                            noteAdapter = getNoteAdapter();
                        }
                        mListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                        mListView.setDividerHeight(20);
                        mListView.setAdapter(noteAdapter);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.mlback:
                finish();
                break;
            default:
                break;

        }

        // Runs after every click, including the back button, so the hint always matches what the
        // list currently shows.
        if (mListView.getAdapter() == null) {
            hintTV.setVisibility(View.VISIBLE);
            hintTV.setText("没有数据");
        } else if (mListView.getAdapter().getCount() == 0) {
            hintTV.setVisibility(View.VISIBLE);
            hintTV.setText("没有数据");
        } else {
            hintTV.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh notes adapter from the subclass, replaces the cached one and puts it on the
     * list straight away.
     */
    public void updateNoteAdapter() {
        noteAdapter = getNoteAdapter();
        mListView.setAdapter(noteAdapter);
    }

    /**
     * Slides the selector from the tab at currentIndex to the tab at index, moving by one tab
     * width per step. For example, with 328 px tabs, going from tab 0 to tab 2 animates from x = 0
     * to x = 656. Choosing the current tab builds no animation, and for document types other than
     * PDF, TEXT and EPUB the width is 0.
     */
    private void onTabChange(int index) {

        int offsetm = 0;
        switch (getDocType()) {
            case PDF:
                offsetm = offsettwo;
                break;
            case TEXT:
            case EPUB:
                offsetm = offsetthree;
                break;
            default:
                break;
        }
        Animation animation = null;
        switch (index) {
            case 0:
                if (currentIndex == 1) {
                    animation = new TranslateAnimation(offsetm, 0, 0, 0);
                } else if (currentIndex == 2) {
                    animation = new TranslateAnimation(offsetm*2, 0, 0, 0);
                }
                break;
            case 1:
                if (currentIndex == 0) {
                    animation = new TranslateAnimation(0, offsetm, 0, 0);
                } else if (currentIndex == 2) {
                    animation = new TranslateAnimation(offsetm*2,
                            offsetm, 0, 0);
                }
                break;
            case 2:
                if (currentIndex == 0) {
                    animation = new TranslateAnimation(0, offsetm*2, 0, 0);
                } else if (currentIndex == 1) {
                    animation = new TranslateAnimation(offsetm,
                            offsetm*2, 0, 0);
                }
                break;
            default:
                break;
        }
        if (animation != null) {
            // currentIndex changes only when an animation actually runs, so it always names the
            // tab where the selector last came to rest.
            currentIndex = index;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            // A 300 ms slide; fillAfter keeps the image at the target tab instead of snapping
            // back.
            animation.setDuration(300);
            selectbg.startAnimation(animation);
        }
    }

    /**
     * Selector position 0 to 2 used by onTabChange, separate from currentTab, which holds a view
     * id.
     */
    int currentIndex = 0;

    @Override
    public String getActivityCenterTitle() {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Compares against the tab view ids stored in currentTab, so taps made before any tab is
        // selected fall through to default.
        switch (currentTab) {
            case R.id.reading_menu_tv_directory:
                onDirItemClick(parent, view, position, id);
                break;
            case R.id.reading_menu_tv_bookmark:
                onBookMarkItemClick(parent, view, position, id);
                break;
            case R.id.reading_menu_tv_note:
                onNoteItemClick(parent, view, position, id);
                break;
            default:
                break;
        }

    }

    /**
     * 获取目录
     */
    protected abstract BaseAdapter getDirAdapter();

    /**
     * 获取笔记
     */
    protected abstract BaseAdapter getNoteAdapter();

    /**
     * 获取书签
     */
    protected abstract BaseAdapter getBookMarkAdapter();

    /**
     * 获取文档类型
     */
    public abstract BookConfig.DOC_TYPE getDocType();

}
