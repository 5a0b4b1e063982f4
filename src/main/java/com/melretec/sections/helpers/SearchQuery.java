/*
 * Mutable holder for five search strings, all set by the constructor and left public for callers
 * to change.
 */
package com.melretec.sections.helpers;

public class SearchQuery {
    public String src, dst, when, whenBack, sort;

    public SearchQuery(String src, String dst, String when, String whenBack, String sort) {
        this.src = src;
        this.dst = dst;
        this.when = when;
        this.whenBack = whenBack;
        this.sort = sort;
    }
}
