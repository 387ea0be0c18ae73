/*
 * Lets the user pick a storage folder by walking down the directory tree, one activity instance
 * per level. The "path" extra names the level's folder; its subfolders are listed sorted by
 * AlphanumComparator, and tapping one starts another instance for that folder with
 * startActivityForResult. goAction saves the shown folder through HelperSetting and, like
 * goCancel, finishes with a non-null Intent, which each parent's onActivityResult forwards upward
 * so the whole chain of instances closes. Back finishes one level with no data, so its parent
 * stays open.
 */
package com.velveza.aidata.phone.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aidata.phone.utility.helper.HelperSetting;
import com.velveza.nasdata.R;
import com.velveza.ui.localhelper.AlphanumComparator;
import com.velveza.ui.localhelper.LocalFilesItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class LocalExplorer extends AppCompatActivity {

    private ListView mListView;
    private ArrayList<LocalFilesItem> mFileListFolder;
    private File mCurrentFile;
    private RelativeLayout footer_layout;
    private String mParentFolder = null;
    private HelperSetting mHelperSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_explorer);
        // Order matters: init sets mCurrentFile, which setToolBar uses for the title, and findView
        // must run before getLocalFiles touches the list view and the footer.
        init();
        findView();
        setToolBar();
        getLocalFiles(mParentFolder);
    }

    private void init() {
        mHelperSetting = new HelperSetting(this);
        // The launching intent must carry extras with a "path" string; the shown folder, the title
        // and the listing all derive from it.
        mParentFolder = getIntent().getExtras().getString("path");
        mFileListFolder = new ArrayList<>();
        mCurrentFile = new File(mParentFolder);
    }

    private void findView() {
        mListView = (ListView) this.findViewById(R.id.listview);
        footer_layout = (RelativeLayout) findViewById(R.id.footer_layout);
    }

    private void setToolBar() {
        getSupportActionBar().setTitle(mCurrentFile.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Stores this level's folder as the storage path; the result itself carries no folder.
     */
    public void goAction(View v) {
        mHelperSetting.setStoragePath(mCurrentFile.getPath());
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public void goCancel(View v) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no menu selection falls through to the superclass.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the parent gets RESULT_CANCELED with null data and stays
        // open on its own level.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying an Intent are passed on. goAction and goCancel always attach one,
        // so choosing a folder three levels down closes the third, second and first instance in
        // turn with the same result code, while a child closed by back returns null and this level
        // remains.
        if (data != null) {
            setResult(resultCode, data);
            finish();
        }
    }

    public void getLocalFiles(String node) {
        // Cleared first so a repeated call does not append to the previous listing.
        mFileListFolder.clear();
        // Only the fixed folder under external storage, compared ignoring case, is created when
        // absent; any other missing path simply lists nothing.
        if (node.equalsIgnoreCase(Environment.getExternalStorageDirectory() + "/NASdata")) {
            if (!mCurrentFile.exists()) {
                mCurrentFile.mkdirs();
            }
        }
        if (mCurrentFile != null) {
            // listFiles gives null when the path is not a readable directory, and then no adapter
            // is set.
            final File[] files = mCurrentFile.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Plain files are skipped; only directories become rows.
                    if (files[i].isDirectory()) {
                        LocalFilesItem item = new LocalFilesItem();
                        item.setName(files[i].getName());
                        item.setPath(files[i].getPath());
                        mFileListFolder.add(item);
                    }
                }
                Collections.sort(mFileListFolder, new AlphanumComparator());
                // The adapter gets its own copy, so a later clear() of mFileListFolder does not
                // empty the list on screen.
                final ArrayList<LocalFilesItem> list = new ArrayList<>();
                list.addAll(mFileListFolder);
                mListView.setAdapter(new LocalFilesAdapter(this, list));
            }
        }
        // The footer is shown after every load, even when the listing failed.
        footer_layout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
        footer_layout.setVisibility(View.VISIBLE);
    }

    public class LocalFilesAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        Context context;
        private ArrayList<LocalFilesItem> items;

        public LocalFilesAdapter(Context context, ArrayList<LocalFilesItem> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        public ArrayList<LocalFilesItem> getItems() {
            return items;
        }

        public void setItems(ArrayList<LocalFilesItem> items) {
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int pos) {
            return items.get(pos);
        }

        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Rows are recycled through the ItemHolder kept in the view tag; the data area and
         * checkbox are hidden, so each row shows only the folder name.
         */
        public View getView(int pos, View view, ViewGroup viewGroup) {

            final LocalFilesItem item = items.get(pos);
            // Built only to take the last path segment as the shown name.
            final File file = new File(item.getPath());
            final ItemHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.list_item_files, null);
                holder = new ItemHolder();
                holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rlv_file_item);
                holder.checkBox = (CheckBox) view.findViewById(R.id.chk_selected);
                holder.imgIcon = (ImageView) view.findViewById(R.id.img_kind);
                holder.fileName = (TextView) view.findViewById(R.id.txt_file_name);
                holder.fileLayout = (RelativeLayout) view.findViewById(R.id.llv_file_data);
                holder.fileSize = (TextView) view.findViewById(R.id.txt_file_size);
                holder.fileModTime = (TextView) view
                        .findViewById(R.id.txt_file_modify_time);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            holder.fileLayout.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
            holder.fileName.setText(file.getName());

            // The listener is set on every bind, so a recycled row opens its current folder rather
            // than the one it first showed; onActivityResult does not check the request code.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(LocalExplorer.this, LocalExplorer.class);
                    intent.putExtra("path", item.getPath());
                    startActivityForResult(intent, 1234);
                }
            });
            return view;
        }

        public class ItemHolder {
            RelativeLayout itemLayout, fileLayout;
            CheckBox checkBox;
            ImageView imgIcon;
            TextView fileName,fileSize, fileModTime;
        }
    }
}
