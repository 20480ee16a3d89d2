/*
 * Creates folders, deletes trees, renames entries and runs write checks on the local file system
 * through java.io.File. Each public method trims the names it is given, resolves them against the
 * parent path and passes them to a private overload. Failures surface as exceptions:
 * NullPointerException for a missing path, SecurityException for one that can't be written,
 * RuntimeException when mkdir fails, and a checked Exception when a rename target already exists.
 */
package com.wellarel.manager;

import java.io.File;

public class PadFileManager extends CommonFileManager{
	private static PadFileManager instance;
	public static PadFileManager instance(){
		if(null == instance){
			instance = new PadFileManager();
		}
		return instance;
	}	
	private PadFileManager(){
		// nothing
	}

	private void check(File file) throws NullPointerException, SecurityException{
		if(!file.exists()) throw new NullPointerException();
		if(!file.canWrite()) throw new SecurityException();
	}
	@Override
	public void check(String parent, String files) {
		String fileName = files.trim();
		File f = new File(parent);
		check(new File(f, fileName));
	}
	private void create(File dir, String newFolderName){
		check(dir);
		final File newFolder = new File(dir, newFolderName);
		// mkdir returns false if the name already exists, so creating a duplicate folder throws.
		if(!newFolder.mkdir()){
			throw new RuntimeException();
		}
	}
	@Override
	public void create(String parent, String name) {
		String fileName = name.trim();
		create(new File(parent), fileName);

	}
	private void delete(File parent, String name){
		File f = new File(parent, name);
		DeleteRecursive(f);
	}
	@Override
	public void delete(String parent, String name) {
		String fileName = name.trim();
		delete(new File(parent), fileName);

	}

	/**
	 * Children are deleted before their directory because File.delete removes only empty
	 * directories. Each entry is checked before it is deleted, so a non-writable entry stops the
	 * walk with an exception, and entries already removed stay removed.
	 */
	void DeleteRecursive(File f) { 
		if(f.isDirectory()){
			for(File child : f.listFiles()){
				DeleteRecursive(child);
			}
		}
		check(f);
		f.delete();
	}
	private void rename(File parent, String oldName, String name) throws Exception{
		File oldFile = new File(parent, oldName);
		File newFile = new File(parent, name);
		// The target is tested before the source, so renaming onto a taken name throws without
		// overwriting anything.
		if(newFile.exists()) throw new Exception("new FileName is exist.");
		check(oldFile);
		oldFile.renameTo(newFile);
	}
	@Override
	public void rename(String parent, String oldName, String name) throws Exception {
		String oldFileName = oldName.trim();
		String fileName = name.trim();

		rename(new File(parent), oldFileName, fileName);
	}
}
