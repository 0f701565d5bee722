/*
 * Hosts the reading screen that concrete document activities extend: onCreate asks the subclass
 * for its document type and view, then stacks four layers in one RelativeLayout (reading page,
 * optional trial-over overlay, toolbar dialog, full-chapter image), with later layers drawn on
 * top. Toolbar buttons swap panels in and out of one popup container; each panel is built on first
 * use and cached. Panel controls write to the ReadingSetting singleton and then call a callback
 * with the document view, such as onFontSize or onMoreTheme, to apply the change. setInTrial and
 * setShelfBook must be called before onCreate runs, because the overlay and the try-read buy
 * button are decided there. Settings are saved in onStop, and onDestroy restores the brightness
 * and unregisters the battery receiver.
 */
package rmkj.android.ggebook.reading.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.f.newfreader.R;
import com.f.newfreader.entities.ShelfBook;
import com.f.newfreader.utils.UserManager;

import java.util.Timer;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.android.ggebook.reading.view.RMDigitalClock;
import rmkj.android.ggebook.reading.view.RMWebContentViewTool;
import rmkj.android.ggebook.reading.view.ReadingUIListener;
import rmkj.lib.application.brightness.RMBrightnessHelper;
import rmkj.lib.read.util.RMWebUIHelper;

public abstract class ReadingLayoutBaseActivity<CustomView extends View>
	extends BaseActivity
	implements View.OnClickListener, ReadingUIListener<CustomView> {
	private static final int AUTO_PAING_MAX = 6;
	private static final int AUTO_PAING_MIN = 0;
	// 屏幕亮度最大值
	private static final int BRIGHT_MAX = 255;
	// 屏幕亮度最小值
	private static final int BRIGHT_MIN = 10;
	private RelativeLayout bodyLayout;
	private ShelfBook book;
	private RadioButton btnLineSpacingMax;
	private RadioButton btnLineSpacingMiddle;
	private RadioButton btnLineSpacingSmall;
	private ImageButton btnMark;
	private ToggleButton btnNightMode;
	private ToggleButton btnSoundKey;
	private RadioButton btnTheme0;
	private RadioButton btnTheme1;
	private RadioButton btnTheme2;
	private RadioButton btnTheme3;
	private TextView cellTV;
	private ListView commentListView;
	private RMWebContentViewTool contentTool;
	private View dialogView;
	
	/**
	 * The subclass's page view, taken from getDocumentView in onCreate and passed to every panel
	 * callback; freeDocView sets it to null.
	 */
	private CustomView docView;
	/**
	 * Set first in onCreate, before any panel is built, because the enum switches in
	 * initDialogView and the panel builders dereference it.
	 */
	private BookConfig.DOC_TYPE doc_type;
	private View footerLayout;
	private RelativeLayout fullLayout;
	private View headLayout;
	/**
	 * Set by showContentTool and cleared by hideContentTool so callers can tell whether the
	 * selection tool strip is showing.
	 */
	protected boolean isShowContentTool;
	// 全本
	protected ImageView ivFullChapter;
	// 全本layout
    RelativeLayout ivLayout;
	private ImageView ivMark;
	private LinearLayout ll_contentTool;
	private RMDigitalClock mDigitalClock;
	/**
	 * The toolbar button whose panel is open, or null; onClick, setViewSelected and showToolView
	 * keep its selected state in step with this field.
	 */
	private View selectedButton;
	/**
	 * The single container for the open panel; each panel view is cached and reused, so it must be
	 * removed from here before another panel is added.
	 */
	private LinearLayout popLinearlayout;
	private RelativeLayout readView;
	private CellReceiver receiver;
	private SeekBar skbBrightness;
	/**
	 * Screen brightness read when the brightness panel is first built; it stays 0 if the panel was
	 * never opened, so onDestroy skips the restore.
	 */
	private int systemCurrentBrightenss;
	private TextView tv_footer_percent;
	private TextView tv_head_chaptername;
	private TextView tv_head_bookname;
	private TextView tv_pro;
	/**
	 * Read only once, in onCreate, to decide whether the trial-over overlay is inflated.
	 */
	private boolean isInTrial = false;
	//亮度调整弹出窗口
    private View brightenessWindow = null;
    //字体调整弹出窗口
    private View fontWindow = null;
    //阅读进度弹出窗口
    private View progressWindow = null;
    //评论弹出窗口
    private View commentWindow = null;
    // 更多弹出窗口
    private View moreWindow = null;
    // 试读结束提示
    private View tryOverView;
    /**
     * Cancelled and cleared in onDestroy so no timer task outlives the activity.
     */
    private Timer mTimer = null;

    public boolean isInTrial() {
		return isInTrial ;
	}

   /**
    * Has an effect on the overlay only when called before onCreate reaches its isInTrial check.
    */
   public void setInTrial(boolean isInTrial) {
		this.isInTrial =isInTrial;
	}

   /**
    * Needed before onCreate so that initDialogView can show the try-read buy button, and needed by
    * the click handler for that button.
    */
   public void setShelfBook(ShelfBook book){
	   this.book = book;
   }

   /**
    * Does nothing outside trial mode, because tryOverView is only inflated when isInTrial was true
    * in onCreate.
    */
   public void showTryOverView() {
	   if(tryOverView != null){
		   isTryOverShow = true;
		   tryOverView.setVisibility(View.VISIBLE);
	   }
    }

	public void hideTryOverView() {
		if(tryOverView != null){
			isTryOverShow = false;
			tryOverView.setVisibility(View.GONE);
		}
	}

	/**
	 * Requires trial mode: tryOverView is dereferenced without a null check.
	 */
	public void initTryOverData(ShelfBook book) {
		((TextView) tryOverView.findViewById(R.id.tv_price)).setText(book.getBookPrice());
	}

	/**
	 * Mirrors the overlay's visibility, but only through showTryOverView and hideTryOverView;
	 * setting the view's visibility directly leaves it stale.
	 */
	private boolean isTryOverShow = false;

	public boolean isTryOverShow() {
		return isTryOverShow;
	}

	/**
	 * Detaches every child of each container and nulls the fields. After this, methods that
	 * dereference these fields without a check, such as setViewBackgroupAndFontColor and
	 * showContentTool(Rect), must not be called.
	 */
	protected void freeDocView() {
		docView = null;
		if (ivLayout != null) {
			if(ivFullChapter != null){
				ivLayout.removeView(ivFullChapter);
				ivFullChapter = null;
			}
			ivLayout.removeAllViews();
			ivLayout = null;
		}
		if (bodyLayout != null) {
			bodyLayout.removeAllViews();
			bodyLayout = null;
		}
		if (readView != null) {
			readView.removeAllViews();
			readView = null;
		}
		if (fullLayout != null) {
			fullLayout.removeAllViews();
			fullLayout = null;
		}
	}
	
	/**
	 * The order of the steps matters: doc_type and docView come before any layout is built, and
	 * dialogView only exists after initDialogView, which is why it is hidden at the end.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doc_type = getDocType();
		docView = getDocumentView(savedInstanceState);
		fullLayout = new RelativeLayout(this);
		fullLayout.addView(initReadView(docView),
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
		// 动态填充试读结束提示

		if (isInTrial()) {
			// Inflated with a null parent so the MATCH_PARENT params passed to addView below
			// decide its size.
			tryOverView = LayoutInflater.from(this).inflate(R.layout.reading_view_try_buy, null);
			// Turns raw touches on the overlay into two gestures: a rightward swipe hides the
			// overlay, and a near-still tap toggles the toolbar.
			tryOverView.setOnTouchListener(new View.OnTouchListener() {
				private int downIndex;
				private float downX;
				private float downY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Masking with ACTION_MASK strips the pointer index bits, so multi-touch
					// down/up events still match the cases below.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						// Returning true for ACTION_DOWN is what makes the view receive the later
						// MOVE and UP events of the gesture.
						case MotionEvent.ACTION_DOWN:
							if (v.getId() != R.id.btn_buy) {
								// The pointer index seen at DOWN is reused at UP to read the same
								// finger's coordinates.
								downIndex = event.getActionIndex();
								downX = event.getX(downIndex);
								downY = event.getY(downIndex);
							} else {
								return false;
							}
							break;
						case MotionEvent.ACTION_UP:
							if (v.getId() != R.id.btn_buy) {
								// Swipe test: down at (100,200) and up at (180,220) gives dx=80 >
								// 50 and 80 > |20|, so the overlay hides. A mostly vertical drag,
								// or a drag to the left, fails the test.
								if (event.getX(downIndex) - downX > 50 && (event.getX(downIndex) - downX >
										Math.abs(event.getY(downIndex) - downY))) {
									hideTryOverView();
								} else if (Math.abs(event.getX(downIndex) - downX) < 10 && Math.abs(event.getY(downIndex) - downY) < 10) {
									if (isVisiblity())
										hideToolView();
									else
										showToolView();
								}
							} else {
								return false;
							}
							break;
						case MotionEvent.ACTION_MOVE:
							if (v.getId() != R.id.btn_buy) {
							} else {
								return false;
							}
							break;

					}
					return true;
				}
			});
			tryOverView.findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickBuy();
				}
			});
			// The overlay starts hidden; showTryOverView reveals it when the subclass decides the
			// trial has run out.
			tryOverView.setVisibility(View.GONE);
			fullLayout.addView(tryOverView,
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		fullLayout.addView(initDialogView(), new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// Because onTouchEvent returns false, the image never consumes touches, so they go on to
		// its parent.
		ivFullChapter = new ImageView(this){
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return false;
			}
		};
		ivFullChapter.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ivLayout = new RelativeLayout(this);
		ivLayout.addView(ivFullChapter, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// Hidden until a subclass fills and shows it; the black background fills the space
		// FIT_CENTER leaves around the image.
		ivLayout.setVisibility(View.GONE);
		ivLayout.setBackgroundColor(Color.BLACK);
		fullLayout.addView(ivLayout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		dialogView.setVisibility(View.GONE);
		// fullLayout, now holding all layers, becomes the window content.
		setContentView(getContentView());
		receiver = new CellReceiver();
		IntentFilter filter = new IntentFilter();
		// Battery changes are delivered to CellReceiver, which updates the header's battery text.
		// The registration is paired with unregisterReceiver in onDestroy.
		filter.addAction("android.intent.action.BATTERY_CHANGED");
		this.registerReceiver(receiver, filter);
	}
	
	public final View getContentView() {
		return fullLayout;
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	protected void pagingRightAnimation() {
	}
	
	/**
	 * Posts to the UI thread, so callers on worker threads may use it; the null check covers a
	 * layout without the chapter text view.
	 */
	protected final void setReadChaptername(final String chapterName) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (tv_head_chaptername != null) {
					tv_head_chaptername.setText(chapterName);
				}
			}
		});
	}
	
	/**
	 * Takes a 0..1 fraction and posts the text to the UI thread. For example, 0.1234 becomes
	 * "12.34%".
	 */
	protected final void setReadPercent(final float percent) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (tv_footer_percent != null) {
					String percentString = String.format("%.02f%%",
							percent * 100.0F);
					tv_footer_percent.setText(percentString);
				}
			}
		});
	}
	
	/**
	 * Not posted to the UI thread, so it must be called on it. Example: 3 of 8 gives "37.50%";
	 * current above total gives "100.00%"; total 0 with current 0 gives "0.00%", while total 0
	 * with current 1 hits the first branch and gives 100%.
	 */
	protected final void setReadPercent(int current, int total) {
		if (tv_footer_percent != null) {
			float percent = current > total ? 1.0f
					: (total == 0 ? 0.0f : ((float)current / (float)total));
			String percentString = String.format("%.02f%%", percent * 100.0F);
			tv_footer_percent.setText(percentString);
		}
	}
	
	protected final void setBookName(ShelfBook book) {
		if (tv_head_bookname != null && book != null) {
			tv_head_bookname.setText(book.getBookName());
		}
	}
	
	/**
	 * The page mark icon is always updated, but the toolbar button icon only while the toolbar
	 * shows; showToolView re-reads ivMark when it opens, so the two cannot drift.
	 */
	protected void ShowMark() {
		ivMark.setVisibility(View.VISIBLE);
		if (isVisiblity()) {
			btnMark.setImageResource(R.drawable.reading__shared__bookmark_highlight);
		}
	}
	
	protected void HideMark() {
		ivMark.setVisibility(View.INVISIBLE);
		if (isVisiblity()) {
			btnMark.setImageResource(R.drawable.reading__shared__bookmark);
		}
	}
	
	/**
	 * Finds and caches the header, footer, body, clock and tool-strip views that the other methods
	 * use. A null contentView leaves the body empty.
	 */
	private final View initReadView(View contentView) {
		readView = (RelativeLayout)LayoutInflater.from(this)
				.inflate(R.layout.reading_act_main, null);
		headLayout = readView.findViewById(R.id.layout_header);
		footerLayout = readView.findViewById(R.id.layout_footer);
		cellTV = (TextView)(readView.findViewById(R.id.iv_cell));
		bodyLayout = (RelativeLayout)readView.findViewById(R.id.layout_body);
		if (contentView != null)
			bodyLayout.addView(contentView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		bodyLayout.setBackgroundColor(Color.WHITE);
		tv_head_bookname = ((TextView)readView.findViewById(R.id.tv_bookname));
		tv_head_chaptername = ((TextView)readView.findViewById(R.id.tv_chaptername));
		
		tv_footer_percent = ((TextView)readView.findViewById(R.id.tv_percent));
		ivMark = ((ImageView)readView.findViewById(R.id.iv_mark));
		mDigitalClock = (RMDigitalClock)readView.findViewById(R.id.dc_time);
		
		ll_contentTool = (LinearLayout)readView.findViewById(R.id.ll_contentTool);
		contentTool = (RMWebContentViewTool)ll_contentTool.findViewById(R.id.contentTool);
		// Kept INVISIBLE rather than GONE, so it still takes part in layout and has a measured
		// height when showContentTool reads it.
		ll_contentTool.setVisibility(View.INVISIBLE);
		return readView;
	}

	public void hideContentTool() {
        isShowContentTool = false;
        ll_contentTool.setVisibility(View.GONE);
	}

	public void setContentToolListener(RMWebContentViewTool.RMEpubContentToolListener toolListener) {
		contentTool.setListener(toolListener);
	}

    /**
     * Places the tool strip 90 px below the touch point, pulled up so it ends at the screen
     * bottom. Example: screen 1920, strip 200, pt.y 1700 gives 1790; 1790+200 >= 1920, so the
     * margin becomes 1720.
     */
    public void showContentTool(Point pt, boolean noShowDelete) {
		int screenHeight = RMWebUIHelper.getScreenHeight(this);
		int viewHeight   = ll_contentTool.getMeasuredHeight();

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_contentTool.getLayoutParams();
		if (noShowDelete)
			contentTool.hideDeleteView();
		else    
			contentTool.showDeleteView();
		
		// The margin is measured from the top of the tool strip's parent, but the clamp uses the
		// full screen height from RMWebUIHelper.
		lp.topMargin = 90 + pt.y;
		if ((lp.topMargin + viewHeight) >= screenHeight) {
			lp.topMargin = screenHeight - viewHeight;
		}
		ll_contentTool.setLayoutParams(lp);
		isShowContentTool = true;
		ll_contentTool.setVisibility(View.VISIBLE);
    }

	/**
	 * Places the strip above the selection if there is room, else below it, else at the
	 * selection's vertical middle, all within bodyLayout's height. Example: strip 150 and rc.top
	 * 300 > 190 gives margin 150; rc.top 100 and rc.bottom 400 in a 1000 px body gives 400 < 810,
	 * so the margin is 440.
	 */
	public void showContentTool(Rect rc, boolean noShowDelete) {
		int screenHeight = bodyLayout.getMeasuredHeight();
		int viewHeight   = ll_contentTool.getMeasuredHeight();
		final int VIEW_PADDING = 40;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_contentTool.getLayoutParams();
		if (rc.top > (viewHeight + VIEW_PADDING)) {
			contentTool.setup(1);
			lp.topMargin = rc.top - viewHeight;
		} else if (rc.bottom < (screenHeight - viewHeight - VIEW_PADDING)) {
			contentTool.setup(0);
			lp.topMargin = rc.bottom + VIEW_PADDING;
		} else {
			lp.topMargin = (rc.top + rc.bottom) / 2;
		}

		ll_contentTool.setLayoutParams(lp);
		isShowContentTool = true;
		ll_contentTool.setVisibility(View.VISIBLE);
    }

	// 视图parent位置
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
	LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, 400);
    /**
     * Every toolbar button uses this activity as its click listener, so onClick switches on view
     * id. The doc_type switch then adjusts the bar per format: PDF hides search and relabels the
     * font button for scaling, and only EPUB wires search.
     */
    @SuppressLint("NewApi")
	private final View initDialogView() {
    	// 把pop_window填充到dialogView中
		dialogView = LayoutInflater.from(this).inflate(R.layout.reading_act_main_dialog, null);
		// 亮度 btnBrightness
		dialogView.findViewById(R.id.btn_brightness).setOnClickListener(this);
		// 字体 btnFont
		Button fontBtn = (Button)dialogView.findViewById(R.id.btn_font);
		fontBtn.setOnClickListener(this);
		// 进度 btnProgress
		dialogView.findViewById(R.id.btn_progress).setOnClickListener(this);
		// 更多 btnMore
		dialogView.findViewById(R.id.btn_more).setOnClickListener(this);
		// 更多layout，用于装载view
		popLinearlayout = (LinearLayout)dialogView.findViewById(R.id.ll_popup);
		// 返回
		dialogView.findViewById(R.id.btnReturn).setOnClickListener(this);
		dialogView.findViewById(R.id.btnMenu).setOnClickListener(this);
		// The try-read buy button shows only for a book set before onCreate whose isTrial is true;
		// otherwise it stays GONE.
		if(book != null && book.isTrial()){
			dialogView.findViewById(R.id.istryreadbuy).setVisibility(book.isTrial()?View.VISIBLE:View.GONE);
		} else {
			dialogView.findViewById(R.id.istryreadbuy).setVisibility(View.GONE);
		}
		(dialogView.findViewById(R.id.istryreadbuy)).setOnClickListener(this);
		btnMark = (ImageButton)dialogView.findViewById(R.id.btnMark);
		btnMark.setOnClickListener(this);
		switch (doc_type) {
		case PDF:
			dialogView.findViewById(R.id.btnSearch).setVisibility(View.GONE);
			fontBtn.setText("缩放");
			break;
		case TEXT:
			fontBtn.setText("字体");
			break;
		case EPUB:
			dialogView.findViewById(R.id.btnSearch).setOnClickListener(this);
			fontBtn.setText("字体");
			break;
		}

		return dialogView;
	}

    /**
     * Moves the selected state to t, clearing the old button first; calling it again with the same
     * view changes nothing.
     */
    private final void setViewSelected(View t) {
        if (selectedButton != t) {
            if(selectedButton == null){
                selectedButton = t;
                selectedButton.setSelected(true);
            }else {
                selectedButton.setSelected(false);
                selectedButton = t;
                selectedButton.setSelected(true);
            }
        }
    }

    /**
     * selectedButton is the toolbar button whose panel is open. Tapping it again closes the panel and
     * clears the selection; any other button swaps the panel.
     */
    public void onClick(View v) {
        // A second tap on the open panel's button closes the panel and leaves no button selected.
        if (selectedButton == v) {
        	v.setSelected(false);
            popLinearlayout.removeAllViews();
            selectedButton = null;
            return;
        }

        params.gravity = Gravity.BOTTOM;

        switch (v.getId()) {
            default:
                break;
            case R.id.btnMenu:
                setViewSelected(v);
                // Each panel is a cached view, and a view can have only one parent, so the
                // container is emptied before any add. The menu, mark and search cases also empty
                // it and leave the work to their callbacks.
                popLinearlayout.removeAllViews();
                onClickMenu();
                break;
            case R.id.btn_progress:
                setViewSelected(v);
                popLinearlayout.removeAllViews();
                popLinearlayout.addView(getProgressWindow(), params);
                break;
            case R.id.btn_font :
                setViewSelected(v);
                popLinearlayout.removeAllViews();
                popLinearlayout.addView(getFontWindow(), params);
                break;
            case R.id.btn_brightness:
                setViewSelected(v);
                popLinearlayout.removeAllViews();
                popLinearlayout.addView(getBrightnessWindow(), params);
                break;
            case R.id.btn_more:
                setViewSelected(v);
                popLinearlayout.removeAllViews();
                popLinearlayout.addView(getMoreWindow(), params);
                break;
            case R.id.btnReturn:
                onClickFinish();
                break;
			// This button is only visible when book was set and is a trial, so book is non-null
			// whenever this case runs.
			case R.id.istryreadbuy:
				book.setTryBuy(true);
				onClickFinish();
				break;
            case R.id.btnMark:
                setViewSelected(v);
                popLinearlayout.removeAllViews();
                onClickMark();
                break;
            case R.id.btnSearch:
                setViewSelected(v);
                popLinearlayout.removeAllViews();
                onClickSearch();
                break;
        }
    }

	/**
	 * Only a logged-in user ends the screen with RESULT_OK; otherwise a message is shown and the
	 * activity stays open.
	 */
	protected void onClickBuy() {
		if (UserManager.isLogin()) {
			setResult(RESULT_OK);
			finish();
		} else {
			showMessage("您未登录，请先登录");
		}

	}
    
    /**
     * Reads dialogView, so it is valid only after onCreate has built it.
     */
    public final boolean isVisiblity() {
		return (dialogView.getVisibility() == View.VISIBLE);
	}
    
    public final void hideToolView() {
		Log.e("reading", "hide");
		dialogView.setVisibility(View.GONE);
	}
    
    /**
     * Opening the toolbar always starts with no panel open; the mark icon is re-read from ivMark
     * because ShowMark and HideMark skip it while the toolbar is hidden.
     */
    public final void showToolView() {
		//根据标记images显示Mark图标
		if (ivMark.getVisibility() == View.VISIBLE) {
			btnMark.setImageResource(R.drawable.reading__shared__bookmark_highlight);
		} else {
			btnMark.setImageResource(R.drawable.reading__shared__bookmark);
		}
		dialogView.setVisibility(View.VISIBLE);
		if (selectedButton != null) {
			selectedButton.setSelected(false);
		}
		selectedButton = null;
        popLinearlayout.removeAllViews();
	}

    // 浮动窗口，字体大小调节窗口
	protected View getFontWindow() {
		if (fontWindow == null) {
			fontWindow = initFontWindow();
		}
		return fontWindow;
	}
	// 评论控制窗口
	protected View getCommentWindow() {
		if (commentWindow == null) {
			commentWindow = initCommentWindow();
		}
		loadCommentData();//初始化数据
		return commentWindow;
	}
	// 亮度调节窗口
	protected View getBrightnessWindow() {
		if (brightenessWindow == null) {
			brightenessWindow = initBrightPopuptWindow();
		}
		return brightenessWindow;
	}
	// 评论List
	public void setCommentList(BaseAdapter adapter) {
		commentListView.setAdapter(adapter);
	}
	
	// 初始化评论
	protected View initCommentWindow() {
		//获取评论窗口布局文件
		View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_comment, null);
		// Consumes every touch on the panel so taps do not fall through to the page beneath.
		popupWindow_view.setOnTouchListener(ontouch);
        
		commentListView = (ListView)popupWindow_view.findViewById(R.id.lv_comment);
		final View listViewView = popupWindow_view.findViewById(R.id.linear_comment_commit);
		final View commitViewView = popupWindow_view.findViewById(R.id.linear_comment_listlayout);
        final EditText edittext = (EditText)popupWindow_view.findViewById(R.id.et_create);
        Button writeBtn = (Button)popupWindow_view.findViewById(R.id.btn_write);
        // Starts with the R.id.linear_comment_listlayout section visible; the write button swaps
        // to the R.id.linear_comment_commit section, and commit swaps back.
        listViewView.setVisibility(View.GONE);
        commitViewView.setVisibility(View.VISIBLE);
        
        writeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listViewView.setVisibility(View.VISIBLE);
				commitViewView.setVisibility(View.GONE);
			}
		});
        
        Button commitBtn = (Button)popupWindow_view.findViewById(R.id.btn_commit);
        commitBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listViewView.setVisibility(View.GONE);
				commitViewView.setVisibility(View.VISIBLE);
				// The text is read before the field is cleared, and onCommentCommit receives it
				// even when empty.
				String comment = edittext.getText().toString();
				onCommentCommit(comment);
				edittext.setText("");
			}
		});

		return popupWindow_view;
	}
	
	/**
	 * Builds the brightness panel; this first build is also the moment the system brightness is
	 * captured for the restore in onDestroy.
	 */
	protected View initBrightPopuptWindow() {
		View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_brightness, null);
		popupWindow_view.setOnTouchListener(ontouch);
        
        skbBrightness = (SeekBar)popupWindow_view.findViewById(R.id.skbBrightness);
        View btnDecreateBrightness = popupWindow_view.findViewById(R.id.btnDecreateBrightness);
        View btnIncreaseBrightness = popupWindow_view.findViewById(R.id.btnIncreaseBrightness);
        btnNightMode = (ToggleButton)popupWindow_view.findViewById(R.id.btnNightMode);
        btnNightMode.setChecked(ReadingSetting.sharedInstance().isNightMode());
        
        skbBrightness.setMax(BRIGHT_MAX);
        systemCurrentBrightenss = RMBrightnessHelper.getScreenBrightness(ReadingLayoutBaseActivity.this);
        // The listener is attached before the saved value is applied below, so that setProgress
        // call also sets the window brightness.
        skbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// This fires for programmatic setProgress calls too, not only drags, so the +/-
			// buttons reach setBrightness both here and in their own handlers. Values at or below
			// 10 apply as 10.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int brightness = seekBar.getProgress();
				if (brightness <= BRIGHT_MIN) {
					brightness = BRIGHT_MIN;
				}
				ReadingLayoutBaseActivity.this.setBrightness(brightness);
		   }
		});
        skbBrightness.setProgress(ReadingSetting.sharedInstance().getBrightness());
        
        btnDecreateBrightness.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Steps of 10 with a floor of 0; setBrightness then lifts anything below
				// BRIGHT_MIN to 10, so 5 shows on the bar but applies as 10.
				int brightness = Math.max(skbBrightness.getProgress()-10, 0);
				skbBrightness.setProgress(brightness);
				ReadingLayoutBaseActivity.this.setBrightness(brightness);
			}
		});
        btnIncreaseBrightness.setOnClickListener(new OnClickListener()
        {
          public void onClick(View v)
          {
            // Steps of 10 capped at BRIGHT_MAX, for example 250 becomes 255 rather than 260.
            int brightness = Math.min(skbBrightness.getProgress() + 10, BRIGHT_MAX);
            skbBrightness.setProgress(brightness);
            ReadingLayoutBaseActivity.this.setBrightness(brightness);
          }
        });

        // The night flag is stored first so that getTheme can reflect it, then the page is
        // recoloured and the document view is notified.
        btnNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ReadingSetting.sharedInstance().setNightMode(isChecked);
				setViewBackgroupAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
						ReadingSetting.sharedInstance().getTheme().fontColor);
                onBrightnessNightMode(docView, isChecked);
            }
        });

		// PDF has no night-mode row in this panel.
		switch (doc_type) {
		case PDF:
			popupWindow_view.findViewById(R.id.linear_nightmode).setVisibility(View.GONE);
			break;
		}
        
		return popupWindow_view;
	}
	
	/**
	 * Clamps to at least 10, stores the value, and applies it to this activity's window.
	 */
	public void setBrightness(int currentBrightness) {
		int brightness = Math.max(currentBrightness, BRIGHT_MIN);
		ReadingSetting.sharedInstance().setBrightness(brightness);
		RMBrightnessHelper.setScreenBrightness(brightness, getWindow());
	}

	/**
	 * Settings changed through the panels are saved whenever the activity stops.
	 */
	protected void onStop() {
		ReadingSetting.sharedInstance().saveSetting();
		super.onStop();
	}

	/**
	 * Restores the captured system brightness only when it is above 10, which skips the case where
	 * the brightness panel was never built and the value is still 0.
	 */
	protected void onDestroy() {
		if(systemCurrentBrightenss > BRIGHT_MIN){
			RMBrightnessHelper.setScreenBrightness(systemCurrentBrightenss, getWindow());
		}
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Recolours every reading layer and header/footer text. None of these views are null-checked,
	 * so this needs onCreate to have run and freeDocView not to have been called.
	 */
	protected void setViewBackgroupAndFontColor(final int viewBackgroupColor, final int textColor) {
		docView.setBackgroundColor(viewBackgroupColor);
		readView.setBackgroundColor(viewBackgroupColor);
		headLayout.setBackgroundColor(viewBackgroupColor);
		footerLayout.setBackgroundColor(viewBackgroupColor);
		bodyLayout.setBackgroundColor(viewBackgroupColor);
		tv_head_bookname.setTextColor(textColor);
		tv_head_chaptername.setTextColor(textColor);
		tv_footer_percent.setTextColor(textColor);
		mDigitalClock.setTextColor(textColor);

	}

    // 初始化字体大小窗口
	protected View initFontWindow() {
		View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_font, null);
		popupWindow_view.setOnTouchListener(ontouch);
        
        final Button btnFontIncrease = (Button)popupWindow_view.findViewById(R.id.btnFontIncrease);
        final Button btnFontDecrease = (Button)popupWindow_view.findViewById(R.id.btnFontDecrease);
        btnFontIncrease.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int size = ReadingSetting.sharedInstance().getFontSize();
				// The bound is checked before stepping; once at or past it, a tap does nothing and
				// no callback fires.
				if (size < ReadingSetting.FONT_LARGE_XX) {
					size += 20;
					ReadingSetting.sharedInstance().setFontSize(size);
					onFontSize(docView, "A+");
				}
			}
		});
        btnFontDecrease.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int size = ReadingSetting.sharedInstance().getFontSize();
				if (size > ReadingSetting.FONT_SMALL) {
					size -= 20;
					ReadingSetting.sharedInstance().setFontSize(size);
					onFontSize(docView, "A-");
				}
			}
		});
        
        btnLineSpacingMax = (RadioButton)popupWindow_view.findViewById(R.id.btnLineSpacingMax);
        btnLineSpacingMiddle = (RadioButton)popupWindow_view.findViewById(R.id.btnLineSpacingMiddle);
        btnLineSpacingSmall = (RadioButton)popupWindow_view.findViewById(R.id.btnLineSpacingSmall);
        int lines = ReadingSetting.sharedInstance().getLineSpace();
        // Values map to buttons as 130 to Max, 150 to Middle and 210 to Small; any other stored
        // value leaves none checked.
        switch (lines) {
		case 150:
			btnLineSpacingMiddle.setChecked(true);
			break;
		case 130:
			btnLineSpacingMax.setChecked(true);
			break;
		case 210:
			btnLineSpacingSmall.setChecked(true);
			break;
		}
        btnLineSpacingMax.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReadingSetting.sharedInstance().setLineSpace(130);
				onFontSpacing(docView, ReadingSetting.sharedInstance().getLineSpace());
			}
		});
        btnLineSpacingMiddle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReadingSetting.sharedInstance().setLineSpace(150);
				onFontSpacing(docView, ReadingSetting.sharedInstance().getLineSpace());
			}
		});
        btnLineSpacingSmall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReadingSetting.sharedInstance().setLineSpace(210);
				onFontSpacing(docView, ReadingSetting.sharedInstance().getLineSpace());
			}
		});

		// The labels set here replace any text from the layout for each of the three types.
		switch (doc_type) {
		case PDF:
        	popupWindow_view.findViewById(R.id.linear_fontspace).setVisibility(View.GONE);
			btnFontIncrease.setText("放大");
			btnFontDecrease.setText("缩小");
			break;
		case TEXT:
        	popupWindow_view.findViewById(R.id.linear_fontspace).setVisibility(View.VISIBLE);
        	btnFontIncrease.setText("A+");
			btnFontDecrease.setText("A-");
			break;
		case EPUB:
        	popupWindow_view.findViewById(R.id.linear_fontspace).setVisibility(View.VISIBLE);
        	btnFontIncrease.setText("A+");
			btnFontDecrease.setText("A-");
			break;
		}

		return popupWindow_view;
	}
	
	// 初始化进度窗口
	protected View getProgressWindow() {
		if (progressWindow == null) {
			progressWindow = initProgressPopuptWindow();
		}
		return progressWindow;
	}
	
	SeekBar seekBar = null;
	/**
	 * A total of 0 or less becomes 1. The bar is only touched if the progress panel has been
	 * built; the label uses the subclass's 1-based position over getTotalPosition.
	 */
	protected void updateProgressTotal(int total) {
		if (total <= 0) {
			total = 1;
		}
		if (seekBar != null) {
			seekBar.setMax(total);
		}
		if (tv_pro != null) {
			tv_pro.setText((getCurrentPoistion() + 1) + "/" + getTotalPosition());
		}
	}
	/**
	 * Safe to call before the panel exists, because both widgets are null-checked.
	 */
	protected void updateProgressValue(int value) {
		if (seekBar != null) {
			seekBar.setProgress(value);
		}
		if (tv_pro != null) {
			tv_pro.setText((getCurrentPoistion() + 1) + "/" + getTotalPosition());
		}		
	}
	protected View initProgressPopuptWindow() {
		View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_progress, null);
		popupWindow_view.setOnTouchListener(ontouch);

        seekBar = (SeekBar)popupWindow_view.findViewById(R.id.SkbProgress);
		tv_pro = (TextView)popupWindow_view.findViewById(R.id.progress_text);
		// Positions are 0-based, so the bar runs from 0 to total-1 and the label adds 1. For
		// example, total 10 and current 0 show "1/10".
		seekBar.setMax(getTotalPosition() - 1);
		seekBar.setProgress(getCurrentPoistion());
		tv_pro.setText((getCurrentPoistion() + 1) + "/" + getTotalPosition());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags move the document; programmatic updates from updateProgressValue
				// do not loop back into navigation.
				if (fromUser) {
					onProgressChangePosition(docView, seekBar.getProgress());
					tv_pro.setText((seekBar.getProgress() + 1) + "/" + getTotalPosition());
				}
			}
		});
		
		Button btnNextChapter = (Button)popupWindow_view.findViewById(R.id.btnNextChapter);
        Button btnPrevChapter = (Button)popupWindow_view.findViewById(R.id.btnPrevChapter);
        
        btnNextChapter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onProgressNextChapter(docView);
			}
		});
        btnPrevChapter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onProgressPrevChapter(docView);
			}
		});

		// PDF hides the chapter buttons.
		switch (doc_type) {
		case PDF:
        	popupWindow_view.findViewById(R.id.linear_chapter).setVisibility(View.GONE);
			break;
		}
		return popupWindow_view;
	}
	
	// 更多窗口
	protected View getMoreWindow() {
		if (moreWindow == null) {
			moreWindow = initMorePopuptWindow();
		}
		return moreWindow;
	}
	
	// 初始化更多窗口控制
	protected View initMorePopuptWindow() {
		View popupWindow_view = getLayoutInflater().inflate(R.layout.reading_control_more, null);
		popupWindow_view.setOnTouchListener(ontouch);
        
        btnTheme0 = (RadioButton)popupWindow_view.findViewById(R.id.btnTheme0);
        btnTheme1 = (RadioButton)popupWindow_view.findViewById(R.id.btnTheme1);
        btnTheme2 = (RadioButton)popupWindow_view.findViewById(R.id.btnTheme2);
        btnTheme3 = (RadioButton)popupWindow_view.findViewById(R.id.btnTheme3);
        // Indexes 0 to 3 check the matching radio; any other index leaves none checked.
        int tindex = ReadingSetting.sharedInstance().getThemeIndex();
        switch (tindex) {
		case 0:
			btnTheme0.setChecked(true);
			break;
		case 1:
			btnTheme1.setChecked(true);
			break;
		case 2:
			btnTheme2.setChecked(true);
			break;
		case 3:
			btnTheme3.setChecked(true);
			break;
		}
        
        // Each theme button stores its index, recolours the page from the resulting theme, and
        // passes the same index as a string to onMoreTheme.
        btnTheme0.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReadingSetting.sharedInstance().setThemeIndex(0);
				setViewBackgroupAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
						ReadingSetting.sharedInstance().getTheme().fontColor);
				onMoreTheme(docView, "0");
			}
		});
        btnTheme1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReadingSetting.sharedInstance().setThemeIndex(1);
				setViewBackgroupAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
						ReadingSetting.sharedInstance().getTheme().fontColor);
				onMoreTheme(docView, "1");
			}
		});
        btnTheme2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReadingSetting.sharedInstance().setThemeIndex(2);
				setViewBackgroupAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
						ReadingSetting.sharedInstance().getTheme().fontColor);
				onMoreTheme(docView, "2");
			}
		});
        btnTheme3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReadingSetting.sharedInstance().setThemeIndex(3);
				setViewBackgroupAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor,
						ReadingSetting.sharedInstance().getTheme().fontColor);
				onMoreTheme(docView, "3");
			}
		});
        
        btnSoundKey = (ToggleButton)popupWindow_view.findViewById(R.id.btnSingType);
        btnSoundKey.setChecked(ReadingSetting.sharedInstance().getSoundKeyPaging());
        // The flag stored here is what onKeyUp and onKeyDown read to turn volume keys into paging.
        btnSoundKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	ReadingSetting.sharedInstance().setSoundKeyPaging(isChecked);
            }
        });
        
		switch (doc_type) {
		case PDF:
        	popupWindow_view.findViewById(R.id.linear_more_readmode).setVisibility(View.GONE);
			break;
		}

		return popupWindow_view;
	}
	
	/**
	 * Writes the battery level as a whole percent into the header: level 57 of scale 100 gives
	 * "57%", and level 1 of scale 3 gives "33%" because of integer division.
	 */
	private class CellReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			int current = intent.getExtras().getInt("level");
			int total = intent.getExtras().getInt("scale");
			int percent = (current * 100) / total;
			cellTV.setText(percent + "%");
		}
	}
	
	/**
	 * One shared instance used by every panel to swallow touches.
	 */
	private NoTouchListener ontouch = new NoTouchListener();
    // 吞掉弹出窗口上的触摸事件
    private class NoTouchListener
    implements View.OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			return true;
		}
	}
    
    // 评论
	abstract protected boolean isShowComment();
	
	/**
	 * Called once in onCreate, before any view is built.
	 */
	public abstract BookConfig.DOC_TYPE getDocType();
	
	public String getActivityCenterTitle() {
		return null;
	}
	/**
	 * May return null; initReadView then leaves the body empty.
	 */
	public abstract CustomView getDocumentView(Bundle savedInstanceState);
	abstract protected void nextPage();
	abstract protected void upPage();
	/**
	 * 0-based; the progress label adds 1 to it.
	 */
	abstract protected int getCurrentPoistion();
	abstract protected int getTotalPosition();
	abstract protected boolean hasNextPage();
	/**
	 * With volume-key paging on, volume up goes back a page and volume down goes forward, and both
	 * are consumed; other keys, or the setting off, fall through to the default.
	 */
	public boolean onKeyUp(final int keyCode, KeyEvent event) {
		if (ReadingSetting.sharedInstance().getSoundKeyPaging()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				upPage();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				nextPage();
				return true;
			} 
		} 
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Consuming both volume keys on key down too keeps the default volume change from running
	 * while they are used for paging.
	 */
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		if (ReadingSetting.sharedInstance().getSoundKeyPaging()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			} 
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Makes the panel widgets match a given setting. The more and brightness panels are built here
	 * so their widgets exist; the font panel is not, so the spacing radios are only synced if it
	 * was opened before.
	 */
	public void applyReadingSetting(ReadingSetting setting) {
		getMoreWindow();
		getBrightnessWindow();
		
		if (btnNightMode != null) {
			// setChecked fires the night-mode change listener when the state changes, which stores
			// the flag, recolours and notifies the document view.
			btnNightMode.setChecked(setting.isNightMode());
		}
		if (btnLineSpacingSmall != null && btnLineSpacingMiddle != null && btnLineSpacingMiddle != null) {
			if (setting.getLineSpace() == 130) {
				btnLineSpacingSmall.setChecked(false);
				btnLineSpacingMiddle.setChecked(false);
				btnLineSpacingMax.setChecked(true);
			} else if (setting.getLineSpace() == 150) {
				btnLineSpacingSmall.setChecked(false);
				btnLineSpacingMiddle.setChecked(true);
				btnLineSpacingMax.setChecked(false);
			} else if (setting.getLineSpace() == 210) {
				btnLineSpacingSmall.setChecked(true);
				btnLineSpacingMiddle.setChecked(false);
				btnLineSpacingMax.setChecked(false);
			}
		}
		// The theme radios use click listeners, which setChecked does not fire, so the recolour
		// for the theme is done explicitly in the switch below.
		if (btnTheme0 != null && btnTheme1 != null && btnTheme2 != null && btnTheme3 != null) {
			if (setting.getThemeIndex() == 0) {
				btnTheme0.setChecked(true);
				btnTheme1.setChecked(false);
				btnTheme2.setChecked(false);
				btnTheme3.setChecked(false);
			} else if (setting.getThemeIndex() == 1) {
				btnTheme0.setChecked(false);
				btnTheme1.setChecked(true);
				btnTheme2.setChecked(false);
				btnTheme3.setChecked(false);
			} else if (setting.getThemeIndex() == 2) {
				btnTheme0.setChecked(false);
				btnTheme1.setChecked(false);
				btnTheme2.setChecked(true);
				btnTheme3.setChecked(false);
			} else if (setting.getThemeIndex() == 3) {
				btnTheme0.setChecked(false);
				btnTheme1.setChecked(false);
				btnTheme2.setChecked(false);
				btnTheme3.setChecked(true);
			}
		}
		if (btnSoundKey != null) {
			btnSoundKey.setChecked(setting.getSoundKeyPaging());
		}
		if (skbBrightness != null) {
			// Through the seek bar's change listener, this also applies the brightness to the
			// window when the value changes.
			skbBrightness.setProgress(setting.getBrightness());
		}

		// PDF always gets a white background with the theme's font colour; TEXT and EPUB take both
		// colours from the current theme.
		switch (doc_type) {
		case PDF:
		{
			setViewBackgroupAndFontColor(Color.WHITE, ReadingSetting.sharedInstance().getTheme().fontColor);
		}
			break;
		case TEXT:
		case EPUB:
			setViewBackgroupAndFontColor(ReadingSetting.sharedInstance().getTheme().backgroundColor, 
					ReadingSetting.sharedInstance().getTheme().fontColor);
			break;
		}
	}
}
