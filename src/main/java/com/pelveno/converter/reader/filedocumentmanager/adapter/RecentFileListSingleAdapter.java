/*
 * Lists recently handled files from ready-made FilesRecentAllModel entries and, on a tap, opens
 * each one in the screen that suits its type. PDFs open in the app's own viewer, a folder whose
 * path ends in "_JPGs" opens the image browser, and Word, Excel and PowerPoint files open in a web
 * view. The web view is given a download URL formed from a conversion base plus the URL found by
 * name in the matching model list. Any other type goes to an external viewer through an
 * ACTION_VIEW intent, with its MIME type guessed from the file's bytes. A missing file only shows
 * a toast.
 */
package com.pelveno.converter.reader.filedocumentmanager.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.activities.JPGExploreActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PdfViewActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.WebViewActivity;
import com.pelveno.converter.reader.filedocumentmanager.model.DocFileModel;
import com.pelveno.converter.reader.filedocumentmanager.model.ExcelFileModel;
import com.pelveno.converter.reader.filedocumentmanager.model.FilesRecentAllModel;
import com.pelveno.converter.reader.filedocumentmanager.model.PptFileModel;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class RecentFileListSingleAdapter extends BaseAdapter {

    private Activity activity;
    private List<FilesRecentAllModel> files;
    /**
     * These are lookup tables for converted files. They are searched by file name to find the
     * remote URL of a doc, ppt or xls result.
     */
    ArrayList<DocFileModel> docFileList;
    ArrayList<PptFileModel> pptFileList;
    ArrayList<ExcelFileModel> excelFileList;

    public RecentFileListSingleAdapter(Activity activity,
                                       List<FilesRecentAllModel> files,
                                       ArrayList<DocFileModel> docFileList,
                                       ArrayList<PptFileModel> pptFileList,
                                       ArrayList<ExcelFileModel> excelFileList) {
        this.activity = activity;
        this.files = files;
        this.docFileList = docFileList;
        this.pptFileList = pptFileList;
        this.excelFileList = excelFileList;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecentFileListSingleAdapter.ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_single_file, parent, false);
            holder = new RecentFileListSingleAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows show values already formatted in the model, so the disk is only touched when a row
        // is tapped.
        holder.imageView.setImageResource(files.get(position).getIcon());
        holder.filename.setText(files.get(position).getFileName());
        holder.size.setText(files.get(position).getFileSize());
        holder.modified.setText(files.get(position).getFileModified());

        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(files.get(position).getFilePath());
                // Existence is checked at tap time, so a file removed after the list was built
                // only shows the not-found toast.
                if (file.exists()) {
                    if (Utility.getFileExtension(file).toLowerCase().endsWith("pdf")) {
                        Intent target = new Intent(activity, PdfViewActivity.class);
                        target.setAction(Intent.ACTION_VIEW);
                        target.setData(Uri.fromFile(file));
                        activity.startActivity(target);
                    } else if (file.toString().endsWith("_JPGs")) {
                        Intent intent = new Intent(activity, JPGExploreActivity.class);
                        intent.putExtra("filepath", file.toString());
                        intent.putExtra("package", "");
                        intent.putExtra("msg", "Folder empty found !!!");
                        activity.startActivity(intent);
                    } else {
                        // The URL is the conversion base plus the URL looked up by name. An
                        // unmatched name yields "", leaving the base alone.
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        if (Utility.getFileExtension(file).toLowerCase().endsWith("doc") || Utility.getFileExtension(file).toLowerCase().endsWith("docx")) {
                            intent.putExtra("downloadUrl", Constants.getBaseURLPDFToWord() + getDocFile(file.getName()));
                            activity.startActivity(intent);
                        } else if (Utility.getFileExtension(file).toLowerCase().endsWith("xls") || Utility.getFileExtension(file).toLowerCase().endsWith("xlsx")) {
                            intent.putExtra("downloadUrl", Constants.getBaseURLPDFToExcel() + getExcelFile(file.getName()));
                            activity.startActivity(intent);
                        } else if (Utility.getFileExtension(file).toLowerCase().endsWith("ppt") || Utility.getFileExtension(file).toLowerCase().endsWith("pptx")) {
                            intent.putExtra("downloadUrl", Constants.getBaseURLPDFToPPT() + getPptlFile(file.getName()));
                            activity.startActivity(intent);
                        } else {
                            // Types not matched above go to whatever installed app handles them.
                            try {
                                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Uri fileURI;

                                // From Android M (API 23) on, the file is shared as a content Uri
                                // from the app's FileProvider authority; older releases get a
                                // plain file Uri.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    fileURI = FileProvider.getUriForFile(
                                            activity,
                                            activity.getString(R.string.file_provider_authority),
                                            file);
                                } else {
                                    fileURI = Uri.fromFile(file);
                                }


                                // The type is guessed from the file's content, not its name,
                                // through a stream that supports mark, and the guess may be null.
                                String mimeType;
                                try (InputStream targetStream = new BufferedInputStream(new FileInputStream(file))) {
                                    mimeType = URLConnection.guessContentTypeFromStream(targetStream);
                                }

                                // setFlags replaces all earlier flags, so the NEW_TASK flag set
                                // above is dropped. The intent ends with NO_HISTORY plus the read
                                // grant added next.
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                // The read grant lets the receiving app open the content Uri built
                                // above.
                                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent1.setDataAndType(fileURI, mimeType);
                                activity.startActivity(intent1);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(activity,
                                        "Sorry, couldn't find a viewer for this kind of file",
                                        Toast.LENGTH_SHORT).show();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Utility.ToastMassage(activity, "File Not Found");
                            } catch (IOException e) {
                                // Other read errors during the MIME guess are only logged, and
                                // nothing is started.
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Utility.ToastMassage(activity, "File Not Found");
                }
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView filename;
        TextView size;
        TextView modified;
        ImageView imageView;
        RelativeLayout relativeLayout;

        ViewHolder(View view) {
            imageView = view.findViewById(R.id.file_icon);
            filename = view.findViewById(R.id.filename);
            size = view.findViewById(R.id.filesize);
            modified = view.findViewById(R.id.modified);
            relativeLayout = view.findViewById(R.id.row_file_rl);
        }
    }

    /**
     * Scans the whole list and matches names without regard to case. There is no break, so the
     * last match wins: two entries named "a.docx" give the second one's URL. No match returns "".
     */
    private String getDocFile(String fileName) {
        String URL = "";
        for (int i = 0; i < docFileList.size(); i++) {
            if (docFileList.get(i).getDocFileName().equalsIgnoreCase(fileName)) {
                URL = docFileList.get(i).getDocURL();
            }
        }
        return URL;
    }

    /**
     * Same scan over the ppt list, with the last case-insensitive match winning and "" returned
     * when nothing matches.
     */
    private String getPptlFile(String fileName) {
        String URL = "";
        for (int i = 0; i < pptFileList.size(); i++) {
            if (pptFileList.get(i).getDocFileName().equalsIgnoreCase(fileName)) {
                URL = pptFileList.get(i).getDocURL();
            }
        }
        return URL;
    }

    /**
     * Same scan over the excel list, with the last case-insensitive match winning and "" returned
     * when nothing matches.
     */
    private String getExcelFile(String fileName) {
        String URL = "";
        for (int i = 0; i < excelFileList.size(); i++) {
            if (excelFileList.get(i).getDocFileName().equalsIgnoreCase(fileName)) {
                URL = excelFileList.get(i).getDocURL();
            }
        }
        return URL;
    }
}
