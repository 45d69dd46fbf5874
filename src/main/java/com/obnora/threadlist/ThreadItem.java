/*
 * Plain data holder for one thread-list row: display text, styling values, flags for highlight,
 * section header, bundle and selection, and attached views, keeping both Object and CharSequence
 * forms of subject and desc.
 */
package com.obnora.threadlist;

import android.view.View;

public class ThreadItem {

	public String name;
	public Object originalSubject;
	public CharSequence subject;
	public String shortcut;
	boolean enableSwipe;
	public CharSequence desc;
	public Object originalDesc;
	public long id;

	public View infoView;
	public Integer colorCoding;
	public String unseen;
	public int unseenColor;
	public String template;
	public String image;
	public String time;
	public boolean isHighlight;
	public boolean isSectionHeader;
	public boolean isBundle;
	public boolean isSelected;
	public Object data;
	public View view;
}
