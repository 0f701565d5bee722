/*
 * Filters the books passed in the "books" argument by title as the user types, and lists the
 * matches through a BookShelfListAdapter. The parent fragment must be a BookShelfFragment: it is
 * handed to the adapter and receives back navigation through onBackClick. The adapter is built
 * over searchlist, which search clears and refills in place, so notifyDataSetChanged is enough to
 * refresh the list. The fragment asks for the soft keyboard each time it resumes.
 */
package com.f.newfreader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.adapter.BookShelfListAdapter;
import com.f.newfreader.entities.ShelfBook;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ImageButton back;
    private EditText search_et;
    private ImageView clean;
    private ListView lv;

    private BookShelfListAdapter bla;
    private BookShelfFragment bsf;
    private ArrayList<ShelfBook> bookList;
    /**
     * Backing list shared with the adapter. It must be changed in place and never replaced, or the
     * adapter would keep showing the old list.
     */
    private List<ShelfBook> searchlist = new ArrayList<ShelfBook>();
    private TextView noData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.searchfragment, container, false);
        // Read before initUI so that search can use it. If it is null, search does nothing at all.
        bookList = getArguments().getParcelableArrayList("books");
        initUI();
        return rootView;

    }

    private void initUI() {
        back = (ImageButton) rootView.findViewById(R.id.searchlocalback);
        back.setOnClickListener(this);
        clean = (ImageView) rootView.findViewById(R.id.et_clean);
        noData = (TextView) rootView.findViewById(R.id.no_result);
        clean.setOnClickListener(this);
        lv = (ListView) rootView.findViewById(R.id.search_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        search_et = (EditText) rootView.findViewById(R.id.search_et);
        search_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text shows the clear button and gives the list a white background. Empty
                // text hides the button and restores the see-through background.
                if (s.length() > 0) {
                    clean.setVisibility(View.VISIBLE);
                    lv.setBackgroundResource(R.color.white);
                } else {
                    clean.setVisibility(View.GONE);
                    lv.setBackgroundResource(R.color.searchbgtransparent);
                }
                // Filtering runs on every keystroke, not only on the search action.
                search(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the IME search action or a hardware Enter key. The event can be
                // null for IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) search_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // This path trims the text, while onTextChanged passes it untrimmed. For
                    // example, "sea " finds "the sea book" on a keystroke, but here it searches
                    // for "sea".
                    search(search_et.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        // This cast throws ClassCastException unless this fragment is nested inside a
        // BookShelfFragment.
        bsf = (BookShelfFragment) getParentFragment();
        bla = new BookShelfListAdapter(getActivity(), searchlist, bsf);
        lv.setAdapter(bla);
    }


    @Override
    public void onResume() {
        super.onResume();
        showSoftInput();

    }

    /**
     * Case-sensitive substring match on the book name: typing "Sea" matches "The Sea" but not "the
     * sea". Empty input clears the results and shows the no-result label. With a null bookList,
     * neither the list nor the label changes.
     */
    private void search(CharSequence s) {
        if (bookList != null) {
            searchlist.clear();
            if (!TextUtils.isEmpty(s)) {
                for (int i = 0; i < bookList.size(); i++) {
                    ShelfBook shelfbook = bookList.get(i);
                    if (shelfbook.getBookName().contains(s)) {
                        searchlist.add(shelfbook);
                    }
                }
            }
            if (searchlist.size() == 0) {
                noData.setVisibility(View.VISIBLE);
            } else {
                noData.setVisibility(View.GONE);
            }
            bla.notifyDataSetChanged();
        }

    }

    @Override
    public void onDestroyView() {
        rootView = null;
        back = null;
        search_et = null;
        clean = null;
        lv = null;
        bla = null;
        bookList = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchlocalback:
                bsf.onBackClick();
                break;
            case R.id.et_clean:
                // Setting empty text fires onTextChanged, which hides the clear button and calls
                // search. That search empties the list and shows the no-result label, which the
                // lines below hide again.
                search_et.setText("");
                if (searchlist.size() > 0) {
                    searchlist.clear();
                }
                noData.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * SHOW_IMPLICIT only requests the keyboard, and the system may decline, for example when
     * search_et does not have focus.
     */
    private void showSoftInput() {
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showSoftInput(search_et, InputMethodManager.SHOW_IMPLICIT);
    }
}
