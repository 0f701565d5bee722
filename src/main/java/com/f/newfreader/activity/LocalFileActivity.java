/*
 * Lets the user browse local files with a LocalFileScanner, tick files and return the chosen paths
 * under the "selectedFiles" key. Paths the caller passes in are the starting selection and the
 * filter for the first list. Entering a folder or going up calls scanDir, which starts a scan. The
 * scan callbacks then rebuild the adapter's list and mark as checked each file whose absolute path
 * is in selectedFileMap. Import returns every key of that map, including the paths that were
 * passed in.
 */
package com.f.newfreader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.f.newfreader.R;
import com.f.newfreader.adapter.SearchListAdapter;
import com.f.newfreader.entities.SearchFileBean;
import com.f.newfreader.utils.LocalFileScanner;
import com.f.newfreader.utils.SystemExit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalFileActivity extends Activity implements View.OnClickListener, LocalFileScanner.OnLocalFileScanListener, SearchListAdapter.OnSearchListAdapterListener {
    /**
     * ============================== View控件 ========================================
     */
    private ListView mListView;
    private TextView currentPathTV;// 当前目录的路径
    private SearchListAdapter adapter;
    private ProgressDialog loadMask;
    /**
     * ============================== 数据 ========================================
     */
    private LocalFileScanner scanner;// 文件扫描器
    private String currentPath;// 当前文件夹的路径
    /**
     * Each path is used as both key and value, so the map works as a set of chosen paths.
     */
    private Map<String, String> selectedFileMap;// 被选中的文件
    /**
     * The first list from initGroupItem; goUp shows it again at either root.
     */
    private List<SearchFileBean> initList;
    private ArrayList<String> selectedFilesList;
    public static final String key = "selectedFiles";
    /**
     * Set to true by any tick or untick, and never reset.
     */
    boolean isSelected = false;

    /**
     * ============================== 方法 ========================================
     */
    /**
     * 生命周期
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookshelf_findlocalfile);
        SystemExit.addActivity(this);

        initWidget();
        scanner = new LocalFileScanner(this);
        selectedFilesList = getIntent().getStringArrayListExtra(key);

        // Only when the caller passes the list are the map, initial list and adapter created.
        if (null != selectedFilesList) {
            scanner.initFilter(selectedFilesList);
            initList = scanner.initGroupItem();
            selectedFileMap = generateSelectedFilesMap(selectedFilesList);
            adapter = new SearchListAdapter(LocalFileActivity.this, initList, this);
            mListView.setAdapter(adapter);
        }
    }

    /**
     * 扫描器的方法
     */
    public void scanDir(String path) {
        // Every change of folder goes through here, so the path label and currentPath match the
        // folder being scanned.
        currentPath = path;
        updateCurrentPath(path);// 该方法在所有想跳转路径的时候都需要调用.
        scanner.scanDir(currentPath);
    }

    /**
     * Duplicates collapse to one entry: ["/a.txt", "/a.txt", "/b.txt"] gives two keys.
     */
    public Map<String, String> generateSelectedFilesMap(List<String> files) { // files为已经添加的文件
        Map<String, String> selectedFile = new HashMap<String, String>();
        for (int i = 0; i < files.size(); i++) {
            selectedFile.put(files.get(i), files.get(i));
        }
        return selectedFile;
    }

    /**
     * Returns null for a null scan result. Otherwise each file becomes a bean, checked when its
     * absolute path is a key of the map; with the key "/sd/a.txt", the file /sd/a.txt comes out
     * checked.
     */
    public List<SearchFileBean> generateScanFileList(Map<String, String> selectedFiles, List<LocalFileScanner.ScanFile> list) {
        if (list == null) {
            return null;
        }
        List<SearchFileBean> final_list = new ArrayList<SearchFileBean>();
        for (int i = 0; i < list.size(); i++) {
            SearchFileBean bean = new SearchFileBean();
            LocalFileScanner.ScanFile sf = list.get(i);
            bean.setFile(sf);
            boolean isSelected = false;
            if (null != selectedFiles) {
                isSelected = selectedFiles.containsKey(sf.file.getAbsolutePath());
            }
            bean.setChecked(isSelected);
            final_list.add(bean);
        }

        return final_list;
    }


    public void scan() {

    }

    public void initWidget() {
        findViewById(R.id.bookshelf_findlocalfile_goback_toppath).setOnClickListener(this);

        findViewById(R.id.bookshelf_findlocalfile_import).setOnClickListener(this);
        // 返回按钮
        findViewById(R.id.global_btn_return).setOnClickListener(this);

        currentPathTV = (TextView) findViewById(R.id.bookshelf_findlocalfile_path);

        mListView = (ListView) findViewById(R.id.bookshelf_findlocalfile_lv);

    }


    /**
     * Return closes the screen without a result; import hands back the selection; the top-path
     * button goes up one level.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.global_btn_return:
                finish();
                break;
            case R.id.bookshelf_findlocalfile_import:
                // isSelected becomes true after any tick or untick and is never reset, so the
                // selection must also hold a path that was not passed in.
                if (!isSelected || selectedFilesList.containsAll(selectedFileMap.keySet())) {
                    Toast.makeText(this, "未选书籍", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent();

                // The result goes back under the same key that the caller used for the input list.
                intent.putStringArrayListExtra(key, generateResult());
                setResult(RESULT_OK, intent);
                finish();

                break;
            case R.id.bookshelf_findlocalfile_goback_toppath:
                goUp();
                break;
        }
    }

    /**
     * The keys come out in HashMap order, so the returned paths have no set order.
     */
    public ArrayList<String> generateResult() {
        ArrayList<String> sendList = new ArrayList<String>();
        Set<String> key = selectedFileMap.keySet();
        for (String k : key) {
            sendList.add(k);
        }
        return sendList;
    }

    /**
     * 返回上级目录方法
     */
    public void goUp() {
        // currentPath stays null until the first folder is opened. At "/" or the external storage
        // root, the initial list is shown again, but currentPath is left unchanged.
        if (currentPath == null) {
            Toast.makeText(LocalFileActivity.this, "没有上一级了", Toast.LENGTH_SHORT).show();
        } else if (currentPath.equals("/")) { // 此处判断用于根目录
            adapter = new SearchListAdapter(LocalFileActivity.this, initList, this);
            mListView.setAdapter(adapter);
            currentPathTV.setText("");
        } else if (currentPath.equals(Environment.getExternalStorageDirectory().getPath())) { // 此处判断用于SD卡根目录
            adapter = new SearchListAdapter(LocalFileActivity.this, initList, this);
            mListView.setAdapter(adapter);
            currentPathTV.setText("");
        } else {
            // For "/sdcard/Books/novels", the parent "/sdcard/Books" is scanned next.
            File file = new File(currentPath);
            String parentPath = file.getParentFile().getAbsolutePath();

            scanDir(parentPath);
        }
    }

    /**
     * 扫描器的回调方法
     */
    @Override
    public void onScanBegin(LocalFileScanner scanner) {
        // A new dialog is shown and stored for each scan; the complete and error callbacks cancel
        // it.
        loadMask = ProgressDialog.show(LocalFileActivity.this, null, "数据比较多...正在扫描");
    }

    @Override
    public void onScanComplete(LocalFileScanner scanner) {
        // Rebuilt from the scanner's results so that check marks follow the current selection map.
        loadMask.cancel();
        adapter.updateList(generateScanFileList(selectedFileMap, scanner.getResultList()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScanError(LocalFileScanner scanner, String errMsg) {
        // On error, whatever result list the scanner holds is still shown, in place of an empty
        // list.
        loadMask.cancel();
        adapter.updateList(generateScanFileList(selectedFileMap, this.scanner.getResultList()));
        adapter.notifyDataSetChanged();
    }

    public void updateCurrentPath(String newPath) {
        this.currentPath = newPath;
        currentPathTV.setText(currentPath);
    }

    /**
     * Adapter 的点击事件
     */

    @Override
    public void onItemDirClick(int position, SearchFileBean sf) {
        scanDir(sf.getPath());
    }

    @Override
    public void onItemFileClick(int position, SearchFileBean sf, boolean isSelected) {

        // The isSelected parameter hides the field: the parameter chooses between adding and
        // removing the path, while the field below only records that a change happened.
        if (isSelected) {
            selectedFileMap.put(sf.getPath(), sf.getPath());
        } else {
            selectedFileMap.remove(sf.getPath());
        }
        this.isSelected = true;
        adapter.notifyDataSetChanged();
    }
}
