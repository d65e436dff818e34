/*
 * Lists either a book's chapter catalog or its bookmarks for the reading screen, holding one kind
 * at a time in a shared items list that setCatalogs and setMarks each replace. Chapter rows can be
 * shown in reverse order, are marked when the chapter file is already stored, take their colours
 * from the current ReadTheme, and highlight the chapter held in the activity's read record.
 * Tapping a row asks ReadActivity to scroll to that chapter or bookmark position. A bookmark's
 * delete icon removes it from the bookmark database and from the list.
 */
package com.beldarix.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookMark;
import com.beldarix.read.ReadTheme;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.Strings;
import com.beldarix.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class BookChapterListAdapter extends BaseAdapter {

	private ReadActivity activity;
	private ReadTheme theme;
	/**
	 * Holds BookCatalog or BookMark objects; each row's type is chosen from the class of its item.
	 */
	private List<Object> items = new ArrayList<Object>();
	private boolean isReversed;

	public BookChapterListAdapter(ReadActivity activity) {
		this.activity = activity;
	}

	public void setReversed(boolean reverse) {
		this.isReversed = reverse;
		notifyDataSetChanged();
	}

	/**
	 * 书签
	 * */
	public void setMarks(List<BookMark> list) {
		// A null list leaves the current items and display unchanged.
		if (list != null) {
			items.clear();
			for (BookMark bookMark : list)
				items.add(bookMark);
			notifyDataSetChanged();
		}
	}

	/**
	 * Does not redraw on its own. Bookmark rows read the theme without the null check used for
	 * chapters, so it must be set before any bookmarks are drawn.
	 */
	public void setTheme(ReadTheme theme) {
		this.theme = theme;
	}

	/**
	 * 章节目录
	 * */
	public void setCatalogs(List<BookCatalog> list) {
		if (list != null) {
			items.clear();
			for (BookCatalog bookCatalog : list)
				items.add(bookCatalog);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows never use getItem or getItemId; the click handlers capture their item in getView
		// instead.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		if (items.get(position) instanceof BookCatalog)
			return 0;
		else
			return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderChapter holderChapter = null;
		ViewHolderMark holderMark = null;
		if (convertView == null) {
			if (getItemViewType(position) == 0) {
				holderChapter = new ViewHolderChapter();
				convertView = LayoutInflater.from(activity).inflate(
						ResourceUtil.getLayoutId(activity,
								"item_view_chapter_list"), null);
				holderChapter.roundView = (ImageView) convertView
						.findViewById(ResourceUtil.getIdResId(activity,
								"item_chapter_list_ruond"));
				holderChapter.nameView = (TextView) convertView
						.findViewById(ResourceUtil.getIdResId(activity,
								"item_chapter_list_name"));
				holderChapter.numView = (TextView) convertView
						.findViewById(ResourceUtil.getIdResId(activity,
								"item_chapter_list_num"));
				holderChapter.loadView = (TextView) convertView
						.findViewById(ResourceUtil.getIdResId(activity,
								"item_chapter_isload"));
				convertView.setTag(holderChapter);
			} else {
				holderMark = new ViewHolderMark();
				convertView = LayoutInflater.from(activity).inflate(
						ResourceUtil.getLayoutId(activity,
								"item_view_mark_list"), null);
				holderMark.chapterView = (TextView) convertView
						.findViewById(ResourceUtil.getIdResId(activity,
								"item_chapter_list_mark_chapter"));
				holderMark.timeView = (TextView) convertView
						.findViewById(ResourceUtil.getIdResId(activity,
								"item_chapter_list_mark_time"));
				holderMark.contentView = (TextView) convertView
						.findViewById(ResourceUtil.getIdResId(activity,
								"item_chapter_list_mark_content"));
				holderMark.deleteView = (ImageView) convertView
						.findViewById(ResourceUtil.getIdResId(activity,
								"ivCross"));
				convertView.setTag(holderMark);
			}

		} else {
			if (getItemViewType(position) == 0) {
				holderChapter = (ViewHolderChapter) convertView.getTag();
			} else {
				holderMark = (ViewHolderMark) convertView.getTag();
			}
		}
		if (getItemViewType(position) == 0) {
			// The view type is taken from position rather than p, which agrees because the list
			// holds only one kind at a time. Example: with 50 chapters reversed, row 0 shows index
			// 49 numbered "50.".
			int p = position;
			if (isReversed) {
				p = getCount() - position - 1;
			}
			holderChapter.numView.setText((p + 1) + ".");
			final BookCatalog catalog = (BookCatalog) items.get(p);
			holderChapter.nameView.setText(catalog.getTitle());
			if (isChapterDownloaded(catalog.getId())) {
				String load_str = activity.getString(ResourceUtil.getStringId(
						activity, "tv_downloaded_str"));
				holderChapter.loadView.setText(load_str);
			} else {
				holderChapter.loadView.setText("");
			}
			if (theme != null) {
				holderChapter.roundView.setBackgroundResource(theme.getRoundBackground());
				holderChapter.nameView.setTextColor(theme.getTextColor());
				holderChapter.numView.setTextColor(theme.getTextColor());
				holderChapter.loadView.setTextColor(theme.getTextColor());
			}

            boolean isNight = EbookApplication.Cookies.getReadSettings().isNightMode();

			//高亮显示已读到的章节
            String readChapterID = activity.getReadManager().getReadRecord().getChapterid();
			// With no chapter id in the read record, the top displayed row is highlighted, which
			// is the last chapter when the list is reversed.
			if (catalog.getId().equals(readChapterID) || (Strings.isEmpty(readChapterID) && position==0)) {
                if (isNight) {//夜间模式
                    holderChapter.nameView.setTextColor(Color.parseColor("#992A11"));
                } else {
                    holderChapter.nameView.setTextColor(Color.parseColor("#E53D17"));
                }

            }


			// The listener is replaced on every bind so a recycled row acts on its current
			// catalog.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.scrollToCatalog(catalog, true);
					activity.currentCatalogId = catalog.getId();
				}
			});
		} else {
			// Bookmark rows use position directly; reversal applies only to chapters.
			final BookMark bookMark = (BookMark) items.get(position);

			// Colours are set on every bind because rows are recycled.
			holderMark.chapterView.setTextColor(theme.getTextColor());
			holderMark.timeView.setTextColor(theme.getTextColor());
			holderMark.contentView.setTextColor(theme.getTextColor());

			holderMark.chapterView.setText(bookMark.getChaptername());
			holderMark.contentView.setText(bookMark.getChaptercontent());
			holderMark.timeView
					.setText(TimeUtil.formatTimeAgo(Long.valueOf(bookMark
							.getTime()).longValue()));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A temporary catalog holding only the title and id lets the activity jump to
					// the saved offset in that chapter.
					BookCatalog catalog = new BookCatalog();
					catalog.setTitle(bookMark.getChaptername());
					catalog.setId(bookMark.getChapterid());
					activity.scrollToCatalogAt(catalog, (int) bookMark
							.getPosition(), true);
				}
			});
			holderMark.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes from the database first, then removes the first list entry equal to
					// the captured bookmark, and redraws.
					activity.bookmarkDb.removeBookMark(bookMark);
					items.remove(bookMark);
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

	private static class ViewHolderMark {
		TextView chapterView;
		TextView timeView;
		TextView contentView;
		ImageView deleteView;
	}

	private static class ViewHolderChapter {
		ImageView roundView;
		TextView nameView;
		TextView numView;
		TextView loadView;
	}

	private boolean isChapterDownloaded(String catalogId) {
		// Looks up stored files under the activity's current book id.
		String bookid = activity.currentBookId;
		return FileUtils.hasChapter(activity, bookid, catalogId);
	}

}
