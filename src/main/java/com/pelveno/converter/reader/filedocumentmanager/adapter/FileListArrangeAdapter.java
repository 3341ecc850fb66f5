/*
 * Shows a reorderable list of files in a RecyclerView, each row giving the name, the size and a
 * friendly last-modified time. It applies drag moves and swipe removals to the list it was given.
 * SwipeAndDragHelper reports those gestures through the ActionCompletionContract this adapter
 * implements, and pressing a row's reorder handle starts the drag through the ItemTouchHelper
 * passed to setTouchHelper. Both the helper and the list must be set before rows are touched. The
 * list is the caller's own object, so every move and swipe changes it in place.
 */
package com.pelveno.converter.reader.filedocumentmanager.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.R;
import com.pelveno.converter.reader.filedocumentmanager.model.FilesModel;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FileListArrangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeAndDragHelper.ActionCompletionContract{

    /**
     * Set only by setTouchHelper and used when a reorder handle is pressed, so it must be set
     * before any row is touched.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Kept by reference from setList and null until then; getItemCount reports a null list as zero
     * rows.
     */
    private List<FilesModel> filesModelList;

    public FileListArrangeAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file_arrange_item, parent, false);
        return new FilesViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only builds FilesViewHolder and
        // getItemViewType keeps the single default type.
        FilesViewHolder filesViewHolder = (FilesViewHolder) holder;
        filesViewHolder.filenameTV.setText(filesModelList.get(position).getFileName());
        filesViewHolder.size.setText(Utility.getFileSize(new File(filesModelList.get(position).getFilePath())));

        SimpleDateFormat formatDate = new SimpleDateFormat("dd,MMM yyyy HH:mm");
        SimpleDateFormat formatDateOnly = new SimpleDateFormat("dd/MMM/yyyy");

        // The label is chosen by comparing day-only strings. A file changed at 14:05 today shows
        // "Today,  14:05", with two spaces because the time pattern begins with one. One from the
        // previous calendar day shows "Yesterday,  14:05", and anything older shows day, comma,
        // short month, year and time.
        Date dateFile = new Date(new File(filesModelList.get(position).getFilePath()).lastModified());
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

        filesViewHolder.modified.setText(dateTime);

        // The listener is set again on every bind, so a recycled handle always drags the holder it
        // now belongs to.
        filesViewHolder.reorderView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Long-press dragging is turned off in SwipeAndDragHelper, so pressing
                        // this handle is the only way a drag starts.
                        touchHelper.startDrag(holder);
                        break;

                    default:
                        break;
                }
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

    }


    /**
     * Calendar.add with DATE rolls over month and year ends, so on the first day of a month this
     * gives the last day of the month before.
     */
    private Date getYesterdayDate() {
        Date dateCurrent = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateCurrent);
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return filesModelList == null ? 0 : filesModelList.size();
    }

    public void setList(List<FilesModel> filesModelList) {
        this.filesModelList = filesModelList;
        // Every row is redrawn because the new list may differ throughout.
        notifyDataSetChanged();
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        // The element is read before it is removed. Moving from 0 to 2 in [A, B, C] removes A to
        // give [B, C], and inserting at 2 gives [B, C, A], which is the index the row was dragged
        // to.
        FilesModel moved = new FilesModel(filesModelList.get(oldPosition));

        // change the row data internally

        filesModelList.remove(oldPosition);

        filesModelList.add(newPosition, moved);


        // notify the adapter about the move
        notifyItemMoved(oldPosition, newPosition);

    }

    @Override
    public void onViewSwiped(int position) {
        // The caller's list loses the item too, since it is the same object.
        filesModelList.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        // NOTE: don't call notifyDataSetChanged()
        notifyItemRemoved(position);

    }

    /**
     * Called by the code that builds the ItemTouchHelper, after which the reorder handles can
     * start drags.
     */
    public void setTouchHelper(ItemTouchHelper helper) {
        touchHelper = helper;
    }

    public class FilesViewHolder extends RecyclerView.ViewHolder {
        TextView filenameTV;
        TextView size;
        TextView modified;
        ImageView reorderView;

        FilesViewHolder(View convertView) {
            super(convertView);
            this.filenameTV = convertView.findViewById(R.id.filename);
            this.size = convertView.findViewById(R.id.filesize);
            this.modified = convertView.findViewById(R.id.modified);
            reorderView = convertView.findViewById(R.id.imageview_reorder);

        }
    }
}
