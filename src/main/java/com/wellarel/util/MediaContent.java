package com.wellarel.util;

import java.util.ArrayList;
import java.util.Collections;

public class MediaContent  {

	public final static String[] Nodes = new String[] { "Path", "Name", "Dir", "Type", "Size", "Date" };
	
	public String Path = "";
	public String Name = "";
	public String Dir = "";
	public String Type = "";
	public String Size = "";
	public String Date = "";

	/**
	 * An unknown name returns "", not null. Matching is case-sensitive: get("Size") returns Size,
	 * while get("size") returns "".
	 */
	public String get(String node) {
		if ("Path".equals(node))
			return this.Path;
		if ("Name".equals(node))
			return this.Name;
		if ("Dir".equals(node))
			return this.Dir;
		if ("Type".equals(node))
			return this.Type;
		if ("Size".equals(node))
			return this.Size;
		if ("Date".equals(node))
			return this.Date;
		return "";
	}

	@Override
	public boolean equals(Object other) {
		// Fields are compared in Nodes order, and the first mismatch returns false. A null or
		// non-MediaContent argument returns false. This object's fields must be non-null, since
		// each is the receiver of equals.
		if (other instanceof MediaContent) {
			String node = get("Path");
			if (!node.equals(((MediaContent)other).get("Path")))
				return false;
			
			node = get("Name");
			if (!node.equals(((MediaContent)other).get("Name")))
				return false;
			
			node = get("Dir");
			if (!node.equals(((MediaContent)other).get("Dir")))
				return false;

			node = get("Type");
			if (!node.equals(((MediaContent)other).get("Type")))
				return false;

			node = get("Size");
			if (!node.equals(((MediaContent)other).get("Size")))
				return false;

			node = get("Date");
			if (!node.equals(((MediaContent)other).get("Date")))
				return false;

			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @param contents	ArrayList of MediaContent
	 * @return directories first, then files, each sorted with NameComparator
	 */
	public static ArrayList<MediaContent> sortMediaControl(ArrayList<MediaContent> contents) { 
		ArrayList<MediaContent> temp = new ArrayList<MediaContent>();
		ArrayList<MediaContent> dir = new ArrayList<MediaContent>();
		ArrayList<MediaContent> file = new ArrayList<MediaContent>();
		
        for (MediaContent content : contents) {			//先区dir/file
        	// Only a Dir value of exactly "1" marks a directory; any other value, including "",
        	// counts as a file. The result is a new list, and contents is only read.
        	if (content.Dir.equals("1")) {
        		dir.add(content);
        	}
        	else {
        		file.add(content);
        	}
        }
		// Collections.sort is stable, so entries that NameComparator ranks equal keep their input
		// order.
		Collections.sort(dir, new NameComparator());
		Collections.sort(file, new NameComparator());
		
        temp.addAll(dir);
        temp.addAll(file);

		return temp;
	}

}
