/*
 * Shows the stored list of recently opened files in a list view, with an icon, a size and a
 * modified-time label for each. Each time the screen starts, onStart reloads the recent-path
 * string and the three name$path lists for doc, ppt and excel from SharedPreferencesUtil and
 * rebuilds the rows. removeDeleteFile then marks which stored entries still match an existing
 * listed file. callAdapter runs once storage write permission is granted, either at once or from
 * onRequestPermissionsResult, and hands all four lists to RecentFileListSingleAdapter. onPause
 * then rewrites each flagged preference list, keeping only the entries marked as used.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.adapter.RecentFileListSingleAdapter;
import com.pelveno.converter.reader.filedocumentmanager.model.DocFileModel;
import com.pelveno.converter.reader.filedocumentmanager.model.ExcelFileModel;
import com.pelveno.converter.reader.filedocumentmanager.model.FilesRecentAllModel;
import com.pelveno.converter.reader.filedocumentmanager.model.PptFileModel;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecentAllActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backIV;
    ListView listView;
    /**
     * Holds one row per entry of the recent-path string, in stored order; it is cleared and
     * refilled on every onStart.
     */
    List<FilesRecentAllModel> listFileName = new ArrayList<>();
    String docURLAll, pptURLAll, excelURLAll, topRecentAll, fromStr, noMsg, extension;
    String[] docArrStr, pptArrStr, excelArrStr, fileArrStr;
    /**
     * Holds the stored name$path entries parsed in onStart. removeDeleteFile replaces an entry
     * with a copy flagged as used, and onPause writes back only the flagged ones.
     */
    ArrayList<DocFileModel> docFileList = new ArrayList<>();
    ArrayList<PptFileModel> pptFileList = new ArrayList<>();
    ArrayList<ExcelFileModel> excelFileList = new ArrayList<>();
    /**
     * removeDeleteFile sets a flag when a stored entry's name differs from a listed file's name.
     * onPause reads and resets the flag, then rewrites that type's stored list.
     */
    boolean isDocDelete = false, isExcelDelete = false, isPptdelete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explore_single);

        // These are intent extras. noMsg is the toast shown when there are no rows, and it falls
        // back to a default below when missing or empty.
        extension = getIntent().getStringExtra("extension");
        noMsg = getIntent().getStringExtra("noMsg");
        fromStr = getIntent().getStringExtra("from");
        if (noMsg == null || noMsg.equalsIgnoreCase("")) {
            noMsg = "File not found !!!";
        }
        TextView tvName = findViewById(R.id.title);
        tvName.setText("Recent files");
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);
        listView = findViewById(R.id.list_view);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading happens in onStart rather than onCreate, so the rows are rebuilt each time the
        // screen comes back into view, after the stored lists are refreshed.
        SharedPreferencesUtil.RefreshRecentFileList(this);
        topRecentAll = SharedPreferencesUtil.getAllRecentFile(RecentAllActivity.this);
        docURLAll = SharedPreferencesUtil.getAllDocUrlList(RecentAllActivity.this);
        pptURLAll = SharedPreferencesUtil.getAllPptUrlList(RecentAllActivity.this);
        excelURLAll = SharedPreferencesUtil.getAllExcelUrlList(this);

        // Clearing first keeps rows from a previous onStart from doubling up.
        listFileName.clear();

        docFileList.clear();
        pptFileList.clear();
        excelFileList.clear();

        // Each stored entry has the form name$path, and entries are separated by commas: the first
        // comma after an entry's '$' ends it, so a comma in a file name stays in the name.
        if (docURLAll != null) {
            // For "a.doc$/d/a.doc,b.doc$/d/b.doc" the split gives "a.doc$/d/a.doc" and
            // "b.doc$/d/b.doc". The look-behind allows at most 2048 characters between the '$' and
            // the comma.
            docArrStr = docURLAll.split("(?<=\\$[^,$]{0,2048}),");
            for (String docUrl : docArrStr) {
                String[] temp;
                // '$' is a regex metacharacter, so it is escaped.
                temp = docUrl.split("\\$");
                // temp[0] is the name and temp[1] the path. Each entry needs a '$', and a path
                // containing another '$' is cut at that point.
                String docName = temp[0];
                String docPath = temp[1];
                DocFileModel docRecent = new DocFileModel(docName, docPath);
                docFileList.add(docRecent);
            }
        }

        if (pptURLAll != null) {
            // Uses the same name$path parsing as the doc list.
            pptArrStr = pptURLAll.split("(?<=\\$[^,$]{0,2048}),");
            for (String pptUrl : pptArrStr) {
                String[] temp;
                temp = pptUrl.split("\\$");
                String docName = temp[0];
                String docPath = temp[1];
                PptFileModel pptRecent = new PptFileModel(docName, docPath);
                pptFileList.add(pptRecent);
            }
        }

        if (excelURLAll != null) {
            excelArrStr = excelURLAll.split("(?<=\\$[^,$]{0,2048}),");
            for (String excelUrl : excelArrStr) {
                String[] temp;
                temp = excelUrl.split("\\$");
                String docName = temp[0];
                String docPath = temp[1];
                ExcelFileModel excelRecent = new ExcelFileModel(docName, docPath);
                excelFileList.add(excelRecent);
            }
        }

        if (topRecentAll != null) {
            // Entries are absolute paths: only a comma followed by "/" starts the next one.
            fileArrStr = topRecentAll.split(",(?=/)");
            FilesRecentAllModel filesRecentAllModel;
            // For "/a/x.pdf,/b/y,z.pdf" the split above yields two paths, because the comma in
            // "y,z" is not followed by "/".
            for (String fileURL : fileArrStr) {
                File file = new File(fileURL);
                filesRecentAllModel = new FilesRecentAllModel();
                filesRecentAllModel.setFileName(file.getName());
                filesRecentAllModel.setFilePath(file.getAbsolutePath());
                // The file checks match the lowercased extension, the older doc, xls and ppt
                // included.
                if (Utility.getFileExtension(file).toLowerCase().endsWith("pdf")) {
                    filesRecentAllModel.setIcon(R.drawable.pdf);
                    filesRecentAllModel.setFileSize(Utility.getFileSize(file));
                } else if (Utility.getFileExtension(file).toLowerCase().matches("docx?")) {
                    filesRecentAllModel.setIcon(R.drawable.doc);
                    filesRecentAllModel.setFileSize(Utility.getFileSize(file));
                } else if (Utility.getFileExtension(file).toLowerCase().matches("xlsx?")) {
                    filesRecentAllModel.setIcon(R.drawable.excel);
                    filesRecentAllModel.setFileSize(Utility.getFileSize(file));
                } else if (Utility.getFileExtension(file).toLowerCase().matches("pptx?")) {
                    filesRecentAllModel.setIcon(R.drawable.ppt);
                    filesRecentAllModel.setFileSize(Utility.getFileSize(file));
                } else if (file.toString().endsWith("_JPGs")) {
                    filesRecentAllModel.setIcon(R.drawable.jpg);
                    File[] images = file.listFiles();
                    String file_num = (images != null ? images.length : 0) + " Images";
                    filesRecentAllModel.setFileSize(file_num);
                }

                String todayModify, yesterdayModify;
                Date date;
                // Today and yesterday are decided by comparing dd/MMM/yyyy strings, so only the
                // calendar day counts, not a 24-hour window.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd,MMM yyyy HH:mm");
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MMM/yyyy");
                date = new Date(file.lastModified());

                todayModify = dateFormat2.format(new Date());

                Date now = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                // Subtracting one day through Calendar rolls over month and year boundaries.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                yesterdayModify = dateFormat2.format(cal.getTime());

                String modTime = dateFormat2.format(date);
                // A file changed today at 09:05 gets "Today,  09:05", with two spaces because the
                // time pattern starts with a space. Older files get the dd,MMM yyyy HH:mm form.
                if (todayModify.equalsIgnoreCase(modTime)) {
                    String today = "Today, ";
                    SimpleDateFormat dateFormat3 = new SimpleDateFormat(" HH:mm");
                    today = today + dateFormat3.format(date);
                    filesRecentAllModel.setFileModified(today);
                } else if (yesterdayModify.equalsIgnoreCase(modTime)) {
                    String yesterday = "Yesterday, ";
                    SimpleDateFormat dateFormat3 = new SimpleDateFormat(" HH:mm");
                    yesterday = yesterday + dateFormat3.format(date);
                    filesRecentAllModel.setFileModified(yesterday);
                } else {
                    filesRecentAllModel.setFileModified(dateFormat.format(date));
                }
                listFileName.add(filesRecentAllModel);
            }

            // This runs after all rows exist, because it looks up each row's file in the three
            // stored lists.
            removeDeleteFile();

            // Below Marshmallow the permission is granted at install, so the adapter is set at
            // once. Otherwise a denied check asks with request code 3, and the list waits for
            // onRequestPermissionsResult. When the recent string is null, none of this runs and
            // the list stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    callAdapter();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                }
            } else {
                callAdapter();
            }
        }
    }

    /**
     * For each row whose file still exists, checks its lowercased extension and scans that type's
     * stored list. An entry whose name matches the file name, ignoring case, is replaced by a copy
     * with the used flag set to true, while any entry that does not match sets the type's delete
     * flag. Rows whose files are gone touch nothing, so their entries stay unflagged and are
     * dropped if onPause rewrites that list.
     */
    private void removeDeleteFile() {
        for (int i = 0; i < listFileName.size(); i++) {
            File file = new File(listFileName.get(i).getFilePath());
            if (file.exists()) {
                if (Utility.getFileExtension(file).toLowerCase().endsWith("doc") || Utility.getFileExtension(file).toLowerCase().endsWith("docx")) {
                    for (int j = 0; j < docFileList.size(); j++) {
                        if (docFileList.get(j).getDocFileName().equalsIgnoreCase(file.getName())) {
                            DocFileModel docRecent = new DocFileModel(docFileList.get(j).getDocFileName(), docFileList.get(j).getDocURL(), true);
                            docFileList.set(j, docRecent);
                        } else {
                            isDocDelete = true;
                        }
                    }
                } else if (Utility.getFileExtension(file).toLowerCase().endsWith("ppt") || Utility.getFileExtension(file).toLowerCase().endsWith("pptx")) {
                    for (int j = 0; j < pptFileList.size(); j++) {
                        if (pptFileList.get(j).getDocFileName().equalsIgnoreCase(file.getName())) {
                            PptFileModel pptRecent = new PptFileModel(pptFileList.get(j).getDocFileName(), pptFileList.get(j).getDocURL(), true);
                            pptFileList.set(j, pptRecent);
                        } else {
                            isPptdelete = true;
                        }
                    }
                } else if (Utility.getFileExtension(file).toLowerCase().endsWith("xls") || Utility.getFileExtension(file).toLowerCase().endsWith("xlsx")) {
                    for (int j = 0; j < excelFileList.size(); j++) {
                        if (excelFileList.get(j).getDocFileName().equalsIgnoreCase(file.getName())) {
                            ExcelFileModel excelRecent = new ExcelFileModel(excelFileList.get(j).getDocFileName(), excelFileList.get(j).getDocURL(), true);
                            excelFileList.set(j, excelRecent);
                        } else {
                            isExcelDelete = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the adapter from the rows and the three stored lists. With no rows it shows noMsg and
     * closes the screen instead of showing an empty list.
     */
    void callAdapter() {
        if (listFileName.size() > 0) {
            RecentFileListSingleAdapter recentFileListSingleAdapter = new RecentFileListSingleAdapter(this, listFileName, docFileList, pptFileList, excelFileList);
            listView.setAdapter(recentFileListSingleAdapter);
        } else {
            Utility.ToastMassage(RecentAllActivity.this, noMsg);
            finish();
        }
    }

    /**
     * Only the first result is checked, and the request code is not compared. Any permission
     * answer therefore either sets the adapter or, on denial or an empty result, shows the
     * storage-permission message and closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callAdapter();
        } else {
            Utility.ToastMassage(getApplicationContext(), getResources().getString(R.string.permission_storage));
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        // The back image is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }

    /**
     * The stored lists are rewritten whenever the screen leaves the foreground, using the used
     * flags set during the last onStart.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Rewrite each stored URL list, keeping only entries still in use
        if (isDocDelete) {
            // Resetting the flag first keeps a later onPause from rewriting again unless
            // removeDeleteFile sets it anew.
            isDocDelete = false;
            // The key is removed with a synchronous commit before any entries are added back, so
            // the list is rebuilt from empty. It then holds only used entries, each in the
            // name$path form that onStart parses.
            getSharedPreferences("pdfmanager", MODE_PRIVATE)
                    .edit()
                    .remove(Constants.DOC_EXTENSION_DOWNLOAD_URL)
                    .commit();
            for (int j = 0; j < docFileList.size(); j++) {
                boolean isUsed = docFileList.get(j).isUsages();
                if (isUsed) {
                    SharedPreferencesUtil.addDocUrlList(this, docFileList.get(j).getDocFileName() + "$" + docFileList.get(j).getDocURL());
                }
            }
        }

        // Applies the same rewrite to the excel list.
        if (isExcelDelete) {
            isExcelDelete = false;
            getSharedPreferences("pdfmanager", MODE_PRIVATE)
                    .edit()
                    .remove(Constants.EXCEL_EXTENSION_DOWNLOAD_URL)
                    .commit();
            for (int j = 0; j < excelFileList.size(); j++) {
                boolean isUsed = excelFileList.get(j).isUsages();
                if (isUsed) {
                    SharedPreferencesUtil.addExcelUrlList(this, excelFileList.get(j).getDocFileName() + "$" + excelFileList.get(j).getDocURL());
                }
            }
        }

        // Applies the same rewrite to the ppt list.
        if (isPptdelete) {
            isPptdelete = false;
            getSharedPreferences("pdfmanager", MODE_PRIVATE)
                    .edit()
                    .remove(Constants.PPT_EXTENSION_DOWNLOAD_URL)
                    .commit();
            for (int j = 0; j < pptFileList.size(); j++) {
                boolean isUsed = pptFileList.get(j).isUsages();
                if (isUsed) {
                    SharedPreferencesUtil.addPptUrlList(this, pptFileList.get(j).getDocFileName() + "$" + pptFileList.get(j).getDocURL());
                }
            }
        }
    }
}
