/*
 * Lets the user put the chosen PDFs in order before merging. The "filepaths" extra, holding paths
 * joined by "&&&", becomes listFileName, which is handed to FileListArrangeAdapter and wired to an
 * ItemTouchHelper built from SwipeAndDragHelper. OK joins listFileName back together in list order
 * and passes the result to MergePDFActivity.
 */
package com.pelveno.converter.reader.filedocumentmanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.adapter.FileListArrangeAdapter;
import com.pelveno.converter.reader.filedocumentmanager.adapter.SwipeAndDragHelper;
import com.pelveno.converter.reader.filedocumentmanager.model.FilesModel;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PDFFilesListArrangeActivity extends AppCompatActivity implements View.OnClickListener{
    String[] fileArrStr= null;
    /**
     * Holds one FilesModel per path, in the order given; the OK handler reads this same list.
     */
    List<FilesModel> listFileName = new ArrayList<>();
    ImageView backIV;
    TextView okFT, cancelFT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_arrange_list);
        String filePathStr = getIntent().getStringExtra("filepaths");
        // A missing extra becomes "", which splits into one empty path, so OK later reports that
        // two files are needed.
        filePathStr=(filePathStr == null) ? "":filePathStr;
        fileArrStr = filePathStr.split("&&&");
        for (String path : fileArrStr) {
            File file = new File(path);
            listFileName.add(new FilesModel(file.getAbsolutePath(), file.getName()));
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FileListArrangeAdapter adapter = new FileListArrangeAdapter();
        SwipeAndDragHelper swipeAndDragHelper = new SwipeAndDragHelper(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeAndDragHelper);
        // The adapter gets the touch helper, and the helper is attached to the RecyclerView, so
        // drags on the list reach SwipeAndDragHelper.
        adapter.setTouchHelper(touchHelper);
        recyclerView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.setList(listFileName);
        backIV = findViewById(R.id.back_iv);
        backIV.setOnClickListener(this);
        okFT = findViewById(R.id.ok_ft);
        cancelFT = findViewById(R.id.cancel_ft);
        okFT.setOnClickListener(this);
        cancelFT.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_iv:
                finish();
                break;
            case R.id.cancel_ft:
                // Returns to MergePDFActivity without an extra, so that screen shows its picker
                // and merges nothing.
                startActivity(new Intent(this, MergePDFActivity.class));
                finish();
                break;
            case R.id.ok_ft:
                StringBuilder sb = new StringBuilder();
                for(FilesModel filesModel : listFileName){
                    // The separator goes only between paths, so three files give "a&&&b&&&c", with
                    // none at either end, which is the form MergePDFActivity splits.
                    if(sb.length()==0){
                        sb.append(filesModel.getFilePath());
                    }else{
                        sb.append("&&&").append(filesModel.getFilePath());
                    }
                }

                // A separator is present only when at least two paths were joined.
                if(sb.toString().contains("&&&")) {
                    if (Utility.isNetworkConnected(this)) {
                        Intent intent = new Intent(this, MergePDFActivity.class);
                        intent.putExtra("filepaths", sb.toString());
                        startActivity(intent);
                        finish();
                    } else {
                        Utility.ToastMassage(this, getString(R.string.no_internet));
                    }
                }else{
                    Utility.ToastMassage(this, "Select two files !!!");
                }
                break;
        }
    }
}
