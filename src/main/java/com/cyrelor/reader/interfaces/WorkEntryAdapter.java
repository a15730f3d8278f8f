/*
 * One method that hands an adapter the LinkedList of WorkDownloadTask entries to display.
 */
package com.cyrelor.reader.interfaces;

import com.cyrelor.base.WorkDownloadTask;

import java.util.LinkedList;

/**
 * An adapter of a series' episodes (list or grid) that takes the episodes to show.
 */
public interface WorkEntryAdapter {
    void setWorks(LinkedList<WorkDownloadTask> works);
}
