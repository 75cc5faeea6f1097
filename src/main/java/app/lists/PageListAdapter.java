/*
 * Binds rows of a page cursor to text items that show a formatted page number and report clicks
 * with the row's id and page number. Every bind moves the shared cursor to its row before reading,
 * and swapCursor replaces the cursor and triggers a full rebind.
 */
package app.lists;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pure.developer.jamau.bible.R;

public class PageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private PageClickListener clickListener;
    private Context context;
    private Cursor cursor;

    public PageListAdapter(Context context, Cursor cursor){
        this.context = context;
        this.cursor = cursor;
    }


    public void setClickListener(PageClickListener clickListener){
        this.clickListener = clickListener;

    }

    /**
     * Passing the current cursor again returns null. Any new cursor, null too, triggers
     * notifyDataSetChanged. Closing the returned old cursor is the caller's job.
     */
    public android.database.Cursor swapCursor(android.database.Cursor cursor){
        if (this.cursor == cursor) {
            return null;
        }
        android.database.Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        this.notifyDataSetChanged();

        return oldCursor;
    }

    @Override
    public int getItemCount() {
        // A null cursor gives zero items, so no bind runs before a cursor is set.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final int pageNumber;
        final long pageID;
        PageViewHolder vh = (PageViewHolder) viewHolder;

        // The cursor is shared by all binds, so it must be moved to this row before reading.
        cursor.moveToPosition(i);
        int _idCol = cursor.getColumnIndex("_id");
        int pageNumberCol = cursor.getColumnIndex("pageNumber");
        pageNumber = cursor.getInt(pageNumberCol);
        pageID = cursor.getLong(_idCol);

        // The page string resource must take one integer argument, e.g. 12 is filled into its
        // placeholder.
        vh.itemText.setText(String.format(context.getResources().getString(R.string.page),pageNumber));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageID and pageNumber are fixed at bind, but the cursor passed on sits wherever
                // the latest bind left it; clickListener must be set before clicks.
                clickListener.onPageClick(cursor,pageID,pageNumber);
            }
        };

        vh.itemText.setOnClickListener(onClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.expandable_list_item, viewGroup,false);

        return new PageViewHolder(itemView);
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {
        public TextView itemText;

        public PageViewHolder(View itemView){
            super(itemView);

            this.itemText = itemView.findViewById(R.id.expanded_list_item);
        }
    }

    public interface PageClickListener{
        void onPageClick(Cursor cursor,long id,int page);
    }
}
