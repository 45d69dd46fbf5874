/*
 * Holds the data for one message in the list as plain public fields with no behaviour. Nested
 * holders cover attachments, cards, a search flag, a quote and a per-item State. Text and time are
 * kept both as raw Object values and as CharSequence spans. Numeric fields default to 0, except
 * textSpanPosition, which starts at -1.
 */
package com.obnora.messagelist2;

import android.view.View;

import java.util.ArrayList;

import org.appcelerator.titanium.proxy.TiViewProxy;

public class MessageItem {
	/**
	 * Separate from the item's own sendStatusVisible field; it starts false.
	 */
	public static class State {
		public boolean sendStatusVisible = false;	// Send status
	}
	
	public String url;
	public String secure;
	public Object text;
	public CharSequence textSpan;
	public String id;
	public String name;
	public int mode;
	public String people;
	public String badge;
	public Object time;
	public CharSequence timeSpan;
	public String subject;
	public boolean hoptype;
	public String internalHtml;
	public String internalUrlStyle;
	public View view;
	public boolean isMe;
	public String sendStatus;
	public boolean sendStatusVisible;
	public int initialHeight; 
	public ArrayList<Attachment> attachments;
	public ArrayList<Card> cards;
	public Quote quote;
	public boolean isChat;
	public boolean isZigZag;
	public int numPeople;
	public boolean rtlSubject;
	public boolean rtlText;
	public boolean isRe;
	public Search search;
	public String picture;
	public TiViewProxy header;
	public int headerHeight;
	public boolean animate;
	public String toline;
	public boolean trimmed;
	public String unreadTitle;
	public int textSize;
	public int textSpanPosition = -1;
	
	public static class Attachment {
		public String type;
		public String subtype;
		public String sturi;
		public String url;
		/**
		 * Width and height start at 0 until set.
		 */
		public int w=0;
		public int h=0;
		public String token;
		public String path;
		public String preview;
		public String icon;
		public String dname;
		public String dtype;
		public String id;
		public String name;
		public String actionIcon;
		public String ext;
		public String account;
	}
	
	public static class Card {
		public String type;
		public String subtype;
		public String sturi;
		public String url;
		public String preview;
		public Object data;
		public Object text;
		public int w=0;
		/**
		 * Width and height start at 0 until set.
		 */
		public int h=0;
		public CharSequence textSpan;
	}
	
	public static class Search {
		public boolean current;
	}
	
	public static class Quote {
		public String text;
		public String title;
		public String icon;
		public String image;
		public String imageType;
		public String data;
	}
}
