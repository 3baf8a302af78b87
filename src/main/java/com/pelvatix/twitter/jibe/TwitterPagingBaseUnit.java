/*
 * Parses paging parameters from a request URI into per-instance fields that subclasses read in
 * doWork. Index-based units use the page size, the start index and the page number derived from
 * them. Cursor-based units use the cursor and hand the next one back through setPageInfo.
 * getPageInfo must run first in each doWork, since the getters return whatever the last call
 * stored.
 */
package com.pelvatix.twitter.jibe;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * This Unit class is used for defining the {@link TwitterPagingBaseUnit} Unit.
 */
public class TwitterPagingBaseUnit extends TwitterBaseUnit {

    private int pageSize;
    private int pageNumber;
    private int startIndex;
    private String nextCursor;

    /**
     * This method is used to get the twitter query parameters.
     */
    protected void getPageInfo(Uri uri) {
        //for paging related params.
        //get the page size
        String pSize = uri.getQueryParameter("pageSize");
        // Missing, empty or the text null gives 25; other non-numbers throw NumberFormatException.
        if (TextUtils.isEmpty(pSize) || pSize.equals("null")) {
            pageSize = 25;
        } else {
            pageSize = Integer.parseInt(pSize);
        }
        //get the page index
        String sIndex = uri.getQueryParameter("startIndex");
        if (TextUtils.isEmpty(sIndex) || sIndex.equals("null")) {
            startIndex = 0;
        } else {
            startIndex = Integer.parseInt(sIndex);
        }
        String cValue = uri.getQueryParameter("nextCursor");
        if (TextUtils.isEmpty(cValue) || cValue.equals("null")) {
            // -1 marks the first cursor page, which isFirstPageWithCursor tests for.
            nextCursor = "-1";
        } else {
            nextCursor = cValue;
        }
        // Integer division gives a page number counted from 1: with size 25, start 0 gives 1,
        // start 30 gives 2 and start 50 gives 3. A page size of 0 throws ArithmeticException.
        pageNumber = startIndex / pageSize + 1;
    }

    /**
     * This method is used to get the start index.
     *
     * @return start index
     */
    protected int getStartIndex() {
        return startIndex;
    }

    /**
     * This method is used to get the page size.
     *
     * @return page size
     */
    protected int getPageSize() {
        return pageSize;
    }

    /**
     * This method is used to get the page number.
     *
     * @return page number
     */
    protected int getPageNumber() {
        return pageNumber;
    }

    /**
     * This method is used to get the next cursor.
     *
     * @return next cursor
     */
    protected long getNextCursor() {
        // Before getPageInfo has run the field is null, so -1 is returned.
        if (!TextUtils.isEmpty(nextCursor)) {
            return Long.parseLong(nextCursor);
        }
        return -1;
    }

    /**
     * This method is used to determine is it a first page or not.
     *
     * @return true or false value
     */
    protected boolean isFirstPageWithIndex() {
        return startIndex == 0;
    }

    /**
     * This method is used to determines is it the
     * first page with cursor or not.
     *
     * @return true or false value
     */
    protected boolean isFirstPageWithCursor() {
        return getNextCursor() == -1;
    }

    /**
     * This method is used for setting the page info for amount of
     * records you want to fetch.
     *
     * @param bundle     the Bundle for page params.
     * @param nextCursor where from cursor will get the next cursor
     */
    protected void setPageInfo(Bundle bundle, Long nextCursor) {
        // A null cursor is stored as the text null.
        bundle.putString("nextCursor", String.valueOf(nextCursor));
    }
}
