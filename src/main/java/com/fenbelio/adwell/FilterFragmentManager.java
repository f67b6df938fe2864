/*
 * Opens either the filter dialog or the date filter dialog for an area under one shared tag, in a
 * transaction that first removes any fragment already held under that tag.
 */
package com.fenbelio.adwell;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Shows the filter popup dialogs, removing any dialog fragment already shown
 * under the same tag.
 */
public class FilterFragmentManager {
    private static final String FRAGMENT_TAG = "dialog";

    public static FilterFragment showFilters(int areaId, FragmentManager fm) {
        FragmentTransaction ft = initTransaction(fm);
        FilterFragment f = FilterFragment.create(areaId);
        f.show(ft, FRAGMENT_TAG);
        return f;
    }


    public static DateFilterFragment showDateFilter(int areaId, FragmentManager fm) {
        FragmentTransaction ft = initTransaction(fm);
        DateFilterFragment f = DateFilterFragment.create(areaId);
        f.show(ft, FRAGMENT_TAG);
        return f;
    }

    /**
     * Because both dialogs share the tag, opening one replaces the other; adding the transaction
     * to the back stack lets a back press reverse it.
     */
    private static FragmentTransaction initTransaction(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        return ft;
    }
}
