/*
 * Binds verse search results from a cursor to list items, bolding the first match of the query in
 * each verse and showing chapter and page labels only at group edges. Each bind reads its row,
 * then moves the shared cursor to the previous and next rows to decide whether the chapter and
 * page labels show. Page numbers come from a list indexed by verse id minus baseId.
 */
package app.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pure.developer.jamau.bible.R;

public class VerseSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private VerseClickListener clickListener;
    private Context context;
    private Cursor cursor;
    private String query;
    private long baseId;
    /**
     * For example with baseId 1000, verse id 1003 reads entry 3; every verse id in the cursor must
     * fall within the list's range from baseId, or get throws.
     */
    private ArrayList<Integer> versePageNumbers;

    public VerseSearchAdapter(Context context, Cursor verses, String query, long baseId,
                              ArrayList<Integer> versePageNumbers){
        this.context = context;
        this.cursor = verses;
        this.query = query;
        this.baseId = baseId;
        this.versePageNumbers = versePageNumbers;
    }

    public void setClickListener(VerseClickListener clickListener){
        this.clickListener = clickListener;
    }

    /**
     * Passing the current cursor again returns null rather than the old cursor. Any new cursor,
     * null too, triggers notifyDataSetChanged. Closing the returned cursor is the caller's job.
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
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        VerseViewHolder vh = (VerseViewHolder) viewHolder;

        // Indices are found by column name before the cursor moves; they stay valid for the whole
        // bind.
        final int _idCol = cursor.getColumnIndex("_id");
        int chapterNoCol = cursor.getColumnIndex("ChapterNo");
        int verseNoCol = cursor.getColumnIndex("VerseNo");
        int verseTextCol = cursor.getColumnIndex("Text");

        cursor.moveToPosition(i);
        long verseID = cursor.getLong(_idCol);
        Log.v("Verse ID", verseID+"");
        int chapterNo = cursor.getInt(chapterNoCol);
        String verseNo = ""+cursor.getInt(verseNoCol);
        String verseText = cursor.getString(verseTextCol);

        // Page numbers are indexed by the verse id relative to baseId
        int pageNumber = versePageNumbers.get((int)(verseID - baseId));
        // The verse-number setting defaults to shown and is read from preferences on every bind.
        SharedPreferences prefs = context.getSharedPreferences("SettingsBooks",Context.MODE_PRIVATE);
        boolean isVerseNumberOn = prefs.getBoolean("IsVerseNumberOn",true);

        if(!isVerseNumberOn){
            vh.verseNo.setVisibility(View.INVISIBLE);
        }

        // Work with possible lowercase characters too and also uppercase only on zero index
        int start = verseText.indexOf(query);
        if (start == -1){
            StringBuilder sentenceCase = new StringBuilder(query);
            // Only the first character is upper-cased; the rest keeps the query's own case, e.g.
            // "love" becomes "Love".
            sentenceCase.setCharAt(0, query.toUpperCase().charAt(0));

            start = verseText.indexOf(sentenceCase.toString());
        }
        // end is computed even when no match was found, but it is used only when start is not -1.
        int end = start + query.length();

        Log.v("SpanPositions","start: "+start+" end: "+ end);

        SpannableString spanString = new SpannableString(verseText);
        if (start!=-1){// -1 if query is not in the verse
            int highlightColor = context.getResources().getColor(R.color.colorPrimary);
            ColorStateList textColor = new ColorStateList(new int[][]{new int[]{}},new int[]{highlightColor});
            // Size -1 keeps the existing text size.
            spanString.setSpan(new TextAppearanceSpan(null,Typeface.BOLD,-1,textColor,null),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The chapter label shows only on the first verse of each chapter, comparing with the row
        // before; this moves the cursor to row i-1.
        if(i!=0){
            cursor.moveToPosition(i-1);

            int prevChapterNo = cursor.getInt(chapterNoCol);
            if(prevChapterNo == chapterNo)
                vh.chapterNo.setVisibility(View.GONE);
            else
                vh.chapterNo.setVisibility(View.VISIBLE);
        }else{
            vh.chapterNo.setVisibility(View.VISIBLE);
        }

        // The page label shows only on the last verse of each page, comparing with the row after,
        // e.g. pages 4, 4, 5 show the label on rows 1 and 2 only. This leaves the cursor on row
        // i+1 unless the row is the last.
        if (i != cursor.getCount()-1){
            cursor.moveToPosition(i+1);
            int nextPageNumber = versePageNumbers.get((int)(cursor.getLong(_idCol) - baseId));

            if(nextPageNumber == pageNumber)
                vh.pageNumber.setVisibility(View.GONE);
            else
                vh.pageNumber.setVisibility(View.VISIBLE);
        }else{
            vh.pageNumber.setVisibility(View.VISIBLE);
        }

        // Both format strings must take one integer argument.
        vh.chapterNo.setText(String.format(context.getString(R.string.chapter_number),chapterNo));
        vh.verseNo.setText(verseNo);
        vh.verseText.setText(spanString);
        vh.pageNumber.setText(String.format(context.getString(R.string.verse_page),pageNumber));

        // At click time the cursor sits wherever the most recent bind left it, not on this row.
        // The position comes from getAdapterPosition() when clicked, while pageNumber is fixed at bind.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onVerseClick(cursor,viewHolder.getAdapterPosition(),pageNumber);
            }
        };

        vh.itemView.setOnClickListener(onClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.book_search_results_list,viewGroup,false);

        return new VerseViewHolder(itemView);
    }

    public static class VerseViewHolder extends RecyclerView.ViewHolder {
        public TextView chapterNo;
        public TextView verseNo;
        public TextView verseText;
        public TextView pageNumber;

        public VerseViewHolder(View itemView){
            super(itemView);
            this.chapterNo = itemView.findViewById(R.id.chapter_no);
            this.verseNo = itemView.findViewById(R.id.verse_no);
            this.verseText = itemView.findViewById(R.id.verse_text);
            this.pageNumber = itemView.findViewById(R.id.verse_page_number);
        }
    }

    public interface VerseClickListener{
        void onVerseClick(Cursor cursor, int position, int page);
    }

}
