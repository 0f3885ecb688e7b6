/*
 * Pairs a filter's display name and thumbnail drawable resource id with its FilterInfo, so a list
 * row can bind its label, image and filter id from one object. Fields are set only in the
 * constructor.
 */
package com.kakao.selka.camera.filter;

import com.kakao.fotolab.corinne.core.FilterInfo;

public class FilterInfoViewModel {

    private FilterInfo filterInfo;
    private String name;
    private int thumbnail;

    public FilterInfoViewModel(String name, int thumbnail, FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
        this.name = name;
        this.thumbnail = thumbnail;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public String getName() {
        return name;
    }

    public int getThumbnail() {
        return thumbnail;
    }
}
