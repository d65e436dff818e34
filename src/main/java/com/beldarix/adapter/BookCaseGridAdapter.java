/*
 * Fills a three-column bookshelf grid from a list of BookDesc, drawing each entry except the last
 * as a book tile and the last as an add-more tile. Tile sizes are worked out once from the screen
 * width in the constructor. They are applied to covers, shades and progress views when views are
 * inflated. Binding a book reads the shared download queue of DownloadChapterFile and the saved
 * read record from EBookHelper to choose its status text, and the deleteMode flag decides whether
 * the shade and delete icons show. setBooks redraws the grid, while setDeleteMode only shows on
 * the next redraw.
 */
package com.beldarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.db.EBookHelper;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.UIHelper;
import com.beldarix.view.CircleProgressBar;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 书架网格适配器
 */
public class BookCaseGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<BookDesc> books;
    private EBookHelper bookHelper;
    private Context context;
    /**
     * Read only while binding; setDeleteMode does not redraw, so a change shows only after the
     * grid is refreshed.
     */
    private boolean deleteMode;
    /**
     * The type ids must stay within 0 to viewTypeCount - 1, as BaseAdapter requires, and they are
     * constants so getView can switch on them.
     */
    final int viewTypeCount = 2;
    final int viewTypeAddMore = 0;
    final int viewTypeBook = 1;

    /**
     * Tile size in pixels, set only in the constructor and truncated to int wherever it is applied
     * to a view.
     */
    private double itemWidth, itemHeight;

    public BookCaseGridAdapter(Context context) {
        super();
        this.context = context;
        bookHelper = new EBookHelper(this.context);
        inflater = LayoutInflater.from(context);

        // Example: on a 1080 px wide screen where dpToPx(72) gives 216, each tile is (1080 - 216)
        // / 3 = 288 px wide and 288 * 1.4 = 403.2 px tall, applied as 403 after the int cast.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // 三列，减去GridView的边距
        itemWidth = (screenWidth - UIHelper.dpToPx(72)) / 3;

        itemHeight = itemWidth * 1.4;// 根据图片尺寸的比例来计算
    }

    /**
     * Keeps the given list reference and redraws; its last element is never bound as a book,
     * because getItemViewType gives that position the add-more type.
     */
    public void setBooks(ArrayList<BookDesc> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    public boolean isDeleteMode() {
        return this.deleteMode;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no tiles at all, not even the add-more
        // one.
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // With five books, positions 0 to 3 are book tiles and position 4 is the add-more tile.
        if (position == getCount() - 1 || getCount() == 0)
            return viewTypeAddMore;
        else
            return viewTypeBook;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    /**
     * Views are built and cached per type, and because getViewTypeCount returns two, the list
     * recycles a view only into a row of the same type, so the tag casts below match the holder
     * stored at inflation.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder holder = null;
        ViewHolder1 holder1 = null;
        if (convertView == null) {

            switch (viewType) {
                case viewTypeAddMore:
                    holder1 = new ViewHolder1();
                    // Both types inflate the same layout; the add-more tile only uses its cover
                    // image, sized like a book cover so the grid rows stay even.
                    convertView = inflater.inflate(ResourceUtil.getLayoutId(this.context, "bookcase_item"), null);
                    holder1.coverView = (ImageView) convertView.findViewById(ResourceUtil.getIdResId(this.context, "book_icon"));
                    holder1.coverView.getLayoutParams().width = (int) itemWidth;
                    holder1.coverView.getLayoutParams().height = (int) itemHeight;
                    convertView.setTag(holder1);
                    break;
                case viewTypeBook:
                    holder = new ViewHolder();
                    convertView = inflater.inflate(ResourceUtil.getLayoutId(this.context, "bookcase_item"), null);
                    holder.coverView = (ImageView) convertView.findViewById(ResourceUtil.getIdResId(this.context, "book_icon"));
                    holder.coverView.getLayoutParams().width = (int) itemWidth;
                    holder.coverView.getLayoutParams().height = (int) itemHeight;
                    holder.recommendView = (ImageView) convertView.findViewById(ResourceUtil.getIdResId(this.context, "imRecommendUpdate"));
                    holder.nameView = (TextView) convertView.findViewById(ResourceUtil.getIdResId(this.context, "book_name"));
                    holder.nameView.getLayoutParams().width = (int) itemWidth;
                    holder.shadeView = (ImageView) convertView.findViewById(ResourceUtil.getIdResId(this.context, "shade"));
                    holder.shadeView.getLayoutParams().width = (int) itemWidth;
                    holder.shadeView.getLayoutParams().height = (int) itemHeight;
                    holder.deleteView = (ImageView) convertView.findViewById(ResourceUtil.getIdResId(this.context, "delete"));
                    holder.endView = (TextView) convertView.findViewById(ResourceUtil.getIdResId(this.context, "tvSerialEnd"));
                    holder.downloadView = (TextView) convertView.findViewById(ResourceUtil.getIdResId(this.context, "tvReadDownload"));
                    holder.idView = (TextView) convertView.findViewById(ResourceUtil.getIdResId(this.context, "book_id"));
                    holder.containerView = (RelativeLayout) convertView.findViewById(ResourceUtil.getIdResId(this.context, "rlContainer"));
                    holder.progressBar = (CircleProgressBar) convertView.findViewById(ResourceUtil.getIdResId(this.context, "circleProgressBar"));
                    holder.progressBar.getLayoutParams().width = (int) itemWidth;
                    holder.progressBar.getLayoutParams().height = (int) itemHeight;
                    convertView.setTag(holder);
                    break;
                default:
                    break;
            }

        } else {
            switch (viewType) {
                case viewTypeAddMore:
                    holder1 = (ViewHolder1) convertView.getTag();
                    break;
                case viewTypeBook:
                    holder = (ViewHolder) convertView.getTag();
                    break;
            }
        }
        // Bind data
        switch (viewType) {
            case viewTypeBook:
                BookDesc book = books.get(position);
                // Every field below is set on each bind, because a recycled view may still show
                // another book.
                setItemBackground(holder.containerView);
                loadCover(book.getCoverpicurl(), holder.coverView);
                String name = book.getBookname();
                holder.nameView.setText(name);
                // The isdelete value and the book id are kept as view tags rather than being
                // displayed.
                holder.deleteView.setTag(book.getIsdelete());
                String bookId = book.getBookid();
                holder.idView.setTag(bookId);
                String fullFlag = book.getFullflag();
                setFullFlagText(holder.endView, fullFlag);
                int recommendFlag = book.isRecommend();
                // Cleared first so a recycled view drops an old badge; an update badge set below
                // replaces the recommend badge.
                holder.recommendView.setImageResource(0);
                if (recommendFlag == 1) {//推荐书籍
                    holder.recommendView.setImageResource(ResourceUtil.getDrawableId(this.context, "img_recommend"));
                }
                // getChapterCount must be a numeric string or parseInt throws. Example: 120 server
                // chapters against a lastChapterCount of 100 shows the update badge, while a
                // lastChapterCount of 0 never does.
                int chapterCount = Integer.parseInt(book.getChapterCount());//服务器章节数
                int lastChapterCount = book.getLastChapterCount();//最新章节数
                if (chapterCount > lastChapterCount && lastChapterCount > 0) {//有更新
                    holder.recommendView.setImageResource(ResourceUtil.getDrawableId(this.context, "img_update"));
                }
                updateDownloadStatus(book.getBookid(), holder.downloadView, holder.progressBar, chapterCount, lastChapterCount);

                if (this.deleteMode) {
                    holder.shadeView.setVisibility(View.VISIBLE);
                    holder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    holder.shadeView.setVisibility(View.GONE);
                    holder.deleteView.setVisibility(View.GONE);
                }
                break;
            case viewTypeAddMore:
                holder1.coverView.setImageResource(ResourceUtil.getDrawableId(this.context, "addmore"));
                break;
            default:
                break;
        }
        return convertView;
    }

    private void setItemBackground(RelativeLayout containerView) {
        containerView.setBackgroundResource(ResourceUtil.getDrawableId(context, "img_bookcase_item_bg"));
    }


    private static class ViewHolder {
        private TextView nameView, endView, downloadView, idView;
        private ImageView coverView, recommendView, shadeView, deleteView;
        private RelativeLayout containerView;
        private CircleProgressBar progressBar;
    }

    private static class ViewHolder1 {
        private ImageView coverView;
    }


    /**
     * Picasso loads asynchronously, shows a transparent image while loading and on failure, and
     * scales the cover to fit inside the tile without cropping.
     */
    private void loadCover(String url, ImageView coverView) {
        Picasso.with(context).load(url).placeholder(ResourceUtil.getDrawableId(context, "transparent_background")).error(ResourceUtil.getDrawableId(context, "transparent_background"))
                .resize((int) itemWidth, (int) (itemHeight)).centerInside().into(coverView);
    }

    /**
     * Any status other than "0", including null, shows the end label; only "0" shows the serial
     * label.
     */
    private void setFullFlagText(TextView endView, String status) {
        String endStr = context.getString(ResourceUtil.getStringId(context, "end"));
        String serialStr = context.getString(ResourceUtil.getStringId(context, "serial"));
        endView.setText(!"0".equals(status) ? endStr : serialStr);
    }

    /**
     * The queue head counts as downloading now, any later entry counts as waiting, and the first
     * match wins. A book not in the queue gets its reading progress, which is also stored as the
     * text view's tag.
     */
    private void updateDownloadStatus(String id, TextView tvReader, CircleProgressBar progressBar, int chapterCount,
                                      int lastChapterCount) {
        boolean isSet = false;
        LinkedList<ChapterDownloadQue> mDownloadQue = DownloadChapterFile.downloadQueue;
        if (mDownloadQue != null) {

            // The queue is a static list shared with the downloader, so it is locked for the whole
            // scan to keep its size and entries stable while it is indexed.
            synchronized (mDownloadQue) {
                for (int i = 0; i < mDownloadQue.size(); i++) {
                    // Example: with a queue of books A, B, C, A shows the downloading text and B
                    // and C show the waiting text.
                    if (i > 0 && mDownloadQue.get(i).getBookId().equals(id)) {// 是等待下载
                        tvReader.setText(this.context.getText(ResourceUtil.getStringId(this.context, "wait_download")));
                        progressBar.setVisibility(View.GONE);
                        isSet = true;
                        break;
                    } else if (i == 0 && mDownloadQue.get(i).getBookId().equals(id)) {// 是正在下载
                        tvReader.setText(this.context.getText(ResourceUtil.getStringId(this.context, "downloadings")));
                        progressBar.setVisibility(View.GONE);
                        isSet = true;
                        break;
                    }
                }
            }
        }
        if (!isSet) {
            String text = getReadProgressText(id, chapterCount);
            tvReader.setText(text);
            tvReader.setTag(text);
        }

    }

    private String getReadProgressText(String bookId, int chapterCount) {
        // A saved record gives its formatted percent; with no record the not-read label is
        // returned.
        BookSaveReadRecord record = bookHelper.getBookSave(bookId);
        StringBuffer sb = new StringBuffer();
        if (record != null) {
            return formatPercent(record.getPercent());
        }
        return sb.append(context.getString(ResourceUtil.getStringId(context, "bookcase_item_noRead"))).toString();
    }

    private String formatPercent(float percentF) {
        // Expects a fraction: 0.256 becomes the read label followed by "25.6%". One decimal digit
        // is always kept, so 0 gives "0.0%".
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        String read_percent_text = context.getString(ResourceUtil.getStringId(context, "read"));
        StringBuffer sb = new StringBuffer();
        return sb.append(read_percent_text).append(decimalFormat.format(100 * percentF)).append("%").toString();
    }
}
