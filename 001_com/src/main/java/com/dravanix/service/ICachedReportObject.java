/*
 * A built report waiting to be rendered: it can sort its rows, tell whether it holds any, and gives
 * the page it shows and the most rows it may render.
 */
package com.dravanix.service;

public interface ICachedReportObject {

    void sort();

    boolean isDataAvailable();

    int getCurrentPage();

    int getMaxEntries();
}
