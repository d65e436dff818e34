/*
 * Holds one shared record of the book being read: its description, the current chapter entry and
 * the chapter list. setBookData sets all three together and the getters read them back.
 */
package com.beldarix.read;

import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;

import java.util.ArrayList;

/**
 * description：当前阅读的小说数据，包括书籍信息、当前章节信息、章节列表
 */

public class ReadingBookData {

    /**
     * The JVM initializes the holder class only on the first call here, so the single instance is
     * created lazily without explicit locking.
     */
    public static ReadingBookData getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static ReadingBookData instance = new ReadingBookData();
    }

    private BookDesc bookDesc;

    private BookCatalog catalog;

    private ReadingBookData() {
        super();
    }

    private ArrayList<BookCatalog> catalogs;

    /**
     * Keeps the passed list reference rather than a copy, so a later clear() also empties the
     * caller's list.
     */
    public void setBookData(BookDesc desc, BookCatalog c,
                            ArrayList<BookCatalog> cs) {
        bookDesc = desc;
        catalog = c;
        catalogs = cs;
    }

    public BookDesc getBookDesc() {
        return bookDesc;
    }

    public BookCatalog getCatalog() {
        return catalog;
    }

    public ArrayList<BookCatalog> getCatalogs() {
        return catalogs;
    }

    public int getCatalogCount() {
        return catalogs == null ? 0 : catalogs.size();
    }

    /**
     * Returns null when no list is set or i is outside 0..size-1, e.g. i = 5 on a five-entry list.
     */
    public BookCatalog getCatalogAt(int i) {
        if (catalogs != null && i < catalogs.size() && i >= 0) {
            return catalogs.get(i);
        }
        return null;
    }

    /**
     * 清空当前阅读数据
     */
    public void clear() {
        bookDesc = null;
        catalog = null;
        if (catalogs != null) {
            if (catalogs.size() >= 0) {
                catalogs.clear();
            }
            catalogs = null;
        }
    }

}
