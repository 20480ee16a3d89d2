package com.wellarel.util;

/**
 * One transfer in the queue lists. Type is 0 for a download and 1 for an upload. Size and
 * Progress are in bytes. Status is 0 queued, 3 running, 1 finished, 2 failed.
 */
public class QueueListItem {
	public int Type;
	public String SourcePath;
	public String TargetPath;
	public String Name;
	public double Size;
	public double Progress;
	public int Status;
}
