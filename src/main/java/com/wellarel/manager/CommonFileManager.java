package com.wellarel.manager;

/**
 * File operations on one side, the phone or the device. parent is the folder and name the entry
 * in it. FileManagerFactory returns the one for the current source.
 */
public abstract class CommonFileManager {
	public abstract void check(String parent, String files);

	public abstract void create(String parent, String name);

	public abstract void delete(String parent, String name);

	public abstract void rename(String parent, String oldName, String name) throws Exception;
}
