/*
 * Lists files in a ListView, newest first, and on a tap opens the tool screen named by the string
 * the adapter was built with, passing the chosen file's path. The constructor sorts the given list
 * in place by last-modified time. getView fills each recycled row with the name, the size, an icon
 * picked by file type and a modified label such as "Today" or "Yesterday". The tap handler routes
 * by fromStr: "compress" starts its screen at once, the other tools first need a network
 * connection, and every screen that is started closes the current activity.
 */
package com.pelveno.converter.reader.filedocumentmanager.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.activities.CompressPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.ESignPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.EditingActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.ExcelToPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PDFToExcelActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PDFToJPGActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PDFToPPTActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PDFToWordActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PPTToPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.ProtectPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.RotatePDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.SplitPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.UnlockPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.WordToPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileListSingleAdapter extends BaseAdapter {

    /**
     * The host screen inflates rows, starts the tool screens and is finished after each one
     * starts.
     */
    private final Activity activity;
    private ArrayList<File> files;
    /**
     * This tool name is compared without regard to case in the click handler. When online, a value
     * that matches none of the names makes taps do nothing.
     */
    private String fromStr;

    public FileListSingleAdapter(Activity activity, ArrayList<File> files, String fromStr) {
        this.activity = activity;
        // Comparing o2 against o1 gives descending order, so the most recently modified file comes
        // first. The caller's list itself is reordered.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.valueOf(o2.lastModified()).compareTo(
                        (o1.lastModified()));
            }
        });
        this.files = files;
        this.fromStr = fromStr;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the position itself rather than the File at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileListSingleAdapter.ViewHolder holder;
        // A row is inflated only when there is none to reuse. The holder kept in the view's tag
        // spares repeated findViewById calls on reused rows.
        if (null == convertView) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_single_file, parent, false);
            holder = new FileListSingleAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FileListSingleAdapter.ViewHolder) convertView.getTag();
        }

        holder.filename.setText(files.get(position).getName());
        // Selecting the TextView lets a marquee ellipsize, if the layout sets one, scroll a long
        // name.
        holder.filename.setSelected(true);
        holder.size.setText(Utility.getFileSize(files.get(position)));
        // The pdf test looks at the extension, the other tests at the end of the full path, all
        // ignoring case, as the file lists do. docx is tested before doc.
        if (Utility.getFileExtension(files.get(position)).toLowerCase().endsWith("pdf"))
            holder.icon.setImageResource(R.drawable.pdf);
        else if (files.get(position).toString().toLowerCase().endsWith("docx") || files.get(position).toString().toLowerCase().endsWith("doc"))
            holder.icon.setImageResource(R.drawable.doc);
        else if (files.get(position).toString().toLowerCase().endsWith("xlsx") || files.get(position).toString().toLowerCase().endsWith("xls"))
            holder.icon.setImageResource(R.drawable.excel);
        else if (files.get(position).toString().toLowerCase().endsWith("pptx") || files.get(position).toString().toLowerCase().endsWith("ppt"))
            holder.icon.setImageResource(R.drawable.ppt);

        // formatDate's full pattern is used only for files older than yesterday. Dates are
        // compared as day-only strings, so two times on the same day match; a file changed at
        // 09:30 on the previous calendar day shows "Yesterday,  09:30".
        SimpleDateFormat formatDate = new SimpleDateFormat("dd,MMM yyyy HH:mm");
        SimpleDateFormat formatDateOnly = new SimpleDateFormat("dd/MMM/yyyy");

        Date dateFile = new Date(files.get(position).lastModified());

        String dateCurrnt = formatDateOnly.format(new Date());
        String dateYesterdayCurrnt = formatDateOnly.format(getYesterdayDate());
        String dateModified = formatDateOnly.format(dateFile);
        String dateTime;
        if (dateCurrnt.equalsIgnoreCase(dateModified)) {
            formatDate = new SimpleDateFormat(" HH:mm");
            dateTime = "Today, " + formatDate.format(dateFile);
        } else if (dateYesterdayCurrnt.equalsIgnoreCase(dateModified)) {
            formatDate = new SimpleDateFormat(" HH:mm");
            dateTime = "Yesterday, " + formatDate.format(dateFile);
        } else {
            dateTime = formatDate.format(dateFile);
        }

        holder.modified.setText(dateTime);

        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compress opens without checking the network.
                if ("compress".equalsIgnoreCase(fromStr)) {
                    Intent intent = new Intent(activity, CompressPDFActivity.class);
                    intent.putExtra("filepath", files.get(position).getAbsolutePath());
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    // Every other tool needs a connection. Offline, a tap only shows the
                    // no-internet toast.
                    if (Utility.isNetworkConnected(activity)) {
                        Intent intent = null;
                        if ("split".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, SplitPDFActivity.class);
                        } else if ("rotate".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, RotatePDFActivity.class);
                        } else if ("pdftoword".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PDFToWordActivity.class);
                        } else if ("pdftoexcel".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PDFToExcelActivity.class);
                        } else if ("pdftoppt".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PDFToPPTActivity.class);
                        } else if ("pdftojpg".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PDFToJPGActivity.class);
                        } else if ("wordtopdf".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, WordToPDFActivity.class);
                        } else if ("exceltopdf".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, ExcelToPDFActivity.class);
                        } else if ("ppttopdf".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, PPTToPDFActivity.class);
                        } else if ("esign".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, ESignPDFActivity.class);
                        } else if ("unlock".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, UnlockPDFActivity.class);
                        } else if ("protect".equalsIgnoreCase(fromStr)) {
                            intent = new Intent(activity, ProtectPDFActivity.class);
                        }
                        // "edit" matches none of the branches above, so intent stays null and only
                        // EditingActivity starts. It receives the file path as its data Uri rather
                        // than as the "filepath" extra.
                        if("edit".equalsIgnoreCase(fromStr)){
                            Uri uri = Uri.parse(files.get(position).getAbsolutePath());
                            Intent intent1 = new Intent(activity, EditingActivity.class);
                            intent1.setAction(Intent.ACTION_VIEW);
                            intent1.setData(uri);
                            activity.startActivity(intent1);
                            activity.finish();
                        }
                        // This is null when fromStr named no tool, and then nothing is started.
                        if (intent != null) {
                            intent.putExtra("filepath", files.get(position).getAbsolutePath());
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    } else {
                        Utility.ToastMassage(activity, activity.getString(R.string.no_internet));
                    }
                }
            }
        });
        return convertView;
    }


    /**
     * Caches the row's views once per inflated row so that reused rows are filled without lookups.
     */
    private class ViewHolder {
        TextView filename;
        TextView size;
        TextView modified;
        ImageView icon;
        RelativeLayout relativeLayout;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.file_icon);
            filename = view.findViewById(R.id.filename);
            size = view.findViewById(R.id.filesize);
            modified = view.findViewById(R.id.modified);
            relativeLayout = view.findViewById(R.id.row_file_rl);
        }
    }

    /**
     * Calendar.add with DATE crosses month and year ends, so the Yesterday label also works on the
     * first day of a month.
     */
    private Date getYesterdayDate() {
        Date dateCurrent = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }
}
