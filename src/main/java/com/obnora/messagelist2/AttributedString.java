/*
 * Turns an attributed-string description, a dictionary with 'text' and an 'attributes' array, into
 * an Android SpannableString. toSpannable checks each attribute's type and [start, length] range.
 * It then applies spans for font, colors, strike-through, underline, links and paragraph alignment
 * or line height. Three nested span classes handle Typeface objects, absolute line height and link
 * taps that carry a message index. Font-family names are looked up first in the static map set by
 * setTypefaces. A CharSequence passes through unchanged, and malformed input yields an empty or
 * partly styled string with a warning logged.
 */
package com.obnora.messagelist2;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiUIHelper;

public class AttributedString {

	/**
	 * Callback for link taps; messageIndex is the position passed to toSpannable.
	 */
	public static interface UrlClick {

		public void onClick(final View view, final String url, final int messageIndex);

	}


	/**
	 * Values of an attribute's 'type'; type values not listed here, such as 6, reach the default
	 * case and are ignored.
	 */
	private final static int ATTRIBUTE_FONT = 0;
	private final static int ATTRIBUTE_FOREGROUND_COLOR = 1;
	private final static int ATTRIBUTE_BACKGROUND_COLOR = 2;
	private final static int ATTRIBUTE_STRIKETHROUGH_STYLE = 3;
	private final static int ATTRIBUTE_UNDERLINES_STYLE = 4;
	private final static int ATTRIBUTE_LINK = 5;
	private final static int ATTRIBUTE_PARAGRAPH_STYLE = 7;

	/**
	 * Map from family name to typeface, consulted first for font attributes; setTypefaces stores
	 * the given map as is.
	 */
	private static HashMap<String, Typeface> _s_fontsMap;


	// =====
	// AbsoluteHeightSpan: controls line height of text.
	// =====

	private static class AbsoluteHeightSpan implements LineHeightSpan {

		private final Integer _height;
		private final Integer _spacing;


		AbsoluteHeightSpan(final Integer height, final Integer spacing) {
			_height = height;
			_spacing = spacing;
		}


		/**
		 * A fixed height wins over spacing: top and ascent are raised so bottom minus ascent
		 * equals _height, e.g. bottom 10 and ascent -30 give height 40, and a target of 50 gives
		 * delta 10 and ascent -40; spacing alone adds to bottom and descent.
		 */
		@Override
		public void chooseHeight(final CharSequence text, final int start, final int end, final int spanstartv, final int v, final Paint.FontMetricsInt fm) {
			if (_height != null) {
				final int currentHeight = fm.bottom - fm.ascent;
				final int delta = _height - currentHeight;
				fm.top -= delta;
				fm.ascent -= delta;
			}
			else if (_spacing != null) {
				fm.bottom += _spacing;
				fm.descent += _spacing;
			}
		}

	}

	
	/**
	 * TypefaceSpan that applies a given Typeface object rather than a family name; the
	 * 'sans-serif' family passed up is not used by the overridden update methods.
	 */
	private static class CustomTypefaceSpan extends TypefaceSpan {

		private final Typeface _typeface;


		public CustomTypefaceSpan(final Typeface typeface) {
			super("sans-serif");

			if (typeface == null) {
				throw new RuntimeException("typeface is not initialized");
			}

			_typeface = typeface;
		}


		@Override
		public void updateDrawState(final TextPaint drawState) {
			applyCustomTypeFace(drawState, _typeface);
		}

		@Override
		public void updateMeasureState(final TextPaint paint) {
			applyCustomTypeFace(paint, _typeface);
		}


		/**
		 * Style bits the paint asks for but the typeface lacks are simulated, e.g. a bold-italic
		 * paint with a bold typeface leaves italic, which is drawn as a -0.25 skew.
		 */
		private void applyCustomTypeFace(final Paint paint, final Typeface tf) {
			final Typeface old = paint.getTypeface();
			final int oldStyle = (old == null) ? 0 : old.getStyle();
			final int fakeStyle = oldStyle & ~tf.getStyle();
			if ((fakeStyle & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ((fakeStyle & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(tf);
		}

	}
	
	
	/**
	 * Adaptation of URLSpan to supply additional parameters when calling URL click callback.
	 */

	private static class LocalUrlSpan extends URLSpan {
		
		private final int _position;
		private final UrlClick _urlClickHandler;
		private final String _url;


		public LocalUrlSpan(final String url, final int messageIndex, final UrlClick urlClickHandler) {
			super(url);
			
			_url = url;
			_position = messageIndex;
			_urlClickHandler = urlClickHandler;
		}


		/**
		 * Replaces URLSpan's click so the URL goes to the callback with the message index; with no
		 * callback a tap does nothing, and callback errors are logged rather than thrown.
		 */
		@Override
		public void onClick(final View widget) {
			if (_urlClickHandler != null) {
				try {
					_urlClickHandler.onClick(
							widget,
							_url,
							_position
					);
				}
				catch (Throwable t) {
					Logger.err("AttributedString.LocalUrlSpan.onClick: exception: " + t.getMessage());
				}
			}
		}

	}


	public static void setTypefaces(final HashMap<String, Typeface> map) {
		_s_fontsMap = map;
	}

	public static CharSequence toSpannable(
			final Object attributedString,
			final Activity context,
			final int position,
			final UrlClick urlClick
	) {
		// Null gives an empty string and a CharSequence is returned as is, so plain text skips all
		// parsing.
		if (attributedString == null) {
			return "";
		}

		if (attributedString instanceof CharSequence) {
			return (CharSequence) attributedString;
		}

		final KrollDict string = toKrollDict(attributedString);
		if (string == null) {
			Logger.warn("AttributedString: argument is not an object");
			return "";
		}

		final String rawString = string.getString("text");
		if ((rawString == null) || (rawString.length() == 0)) {
			return "";
		}

		final SpannableString result = new SpannableString(rawString);

		final Object attributesObject = string.get("attributes");
		// Without an attributes array the text is still returned, just unstyled.
		if (!(attributesObject instanceof Object[])) {
			Logger.warn("AttributedString: attributed string with bad attributes: " + rawString);
			return result;
		}
		
		
		// The activity is needed to convert sizes and to load typefaces by name; with none, font
		// size, line height, spacing and unmapped family names are skipped.
		Activity activity = (context != null) ? context : TiApplication.getAppCurrentActivity();
		
		if (activity == null) {
			activity = TiApplication.getAppRootOrCurrentActivity();
		}
		
		


		final Object[] attributes = (Object[]) attributesObject;
		for (Object obj : attributes) {
			KrollDict attribute = toKrollDict(obj);
			if (attribute == null) {
				Logger.warn("AttributedString: attribute is not an object: " + rawString);
				continue;
			}

			final Object type = attribute.get("type");
			if (type == null) {
				Logger.warn("AttributedString: attribute must contain a type: " + rawString);
				continue;
			}

			final Object rangeObject = attribute.get("range");
			final int[] range;
			if (rangeObject instanceof Object[]) {
				range = TiConvert.toIntArray((Object[]) rangeObject);
			}
			else {
				range = null;
			}

			if ((range == null) || (range.length < 2)) {
				if (range == null) {
					Logger.warn("AttributedString: attribute " + TiConvert.toInt(type) + ": null range: "
							+ rawString
					);
				}
				else {
					Logger.warn("AttributedString: attribute " + TiConvert.toInt(type) + ": short range: "
							+ range.length
							+ " - "
							+ rawString
					);
				}
				continue;
			}

			// A range is [start, length], e.g. [2, 3] covers characters 2 to 4 with end 5;
			// zero-length, negative or past-the-end ranges are skipped with a warning.
			final int start = range[0];
			final int end = start + range[1];

			// validate attribute range:
			final int strLen = result.length();
			if ((start < 0) || (end < 0) || (start >= end) || (end > strLen)) {
				Logger.warn("AttributedString: attribute " + TiConvert.toInt(type) + ": illegal range: ["
						+ start
						+ "-"
						+ end
						+ "], string length="
						+ strLen
						+ " - "
						+ rawString
				);
				continue;
			}

			final Object value = attribute.get("value");
			switch (TiConvert.toInt(type)) {
			case ATTRIBUTE_FONT:
				attribute = toKrollDict(value);
				if (attribute != null) {
					// determine size, style and font name:
					final String[] font = TiUIHelper.getFontProperties(attribute);
					if (font != null) {
						String fontSize = font[0]; // font-size
						if ((fontSize != null) && (activity != null)) {
							final float size = TiUIHelper.getRawSize(fontSize, activity);
							// The size is converted to raw pixels and applied as an absolute size
							// span.
							result.setSpan(new AbsoluteSizeSpan((int) size),
									start,
									end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
							);
						}

						String style = font[2]; // font-style
						String weight = font[3]; // font-weight
						if ((style != null) || (weight != null)) {
							final int typefaceStyle = TiUIHelper.toTypefaceStyle(style, weight);
							result.setSpan(new StyleSpan(typefaceStyle), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						String name = font[1]; // font-family
						if (name != null) {
							// Family lookup order is the custom map, then Android's built-in
							// family names, then a typeface loaded through the activity.
							TypefaceSpan typefaceSpan = null;
							if (_s_fontsMap.containsKey(name)) {
								typefaceSpan = new CustomTypefaceSpan(
										_s_fontsMap.get(name)
								);
							}
							else if (TiUIHelper.isAndroidTypeface(name)) {
								typefaceSpan = new TypefaceSpan(name);
							}
							else if (activity != null) {
								final Typeface typeFace = TiUIHelper.toTypeface(activity, name);
								typefaceSpan = new CustomTypefaceSpan(typeFace);
							}

							if (typefaceSpan != null) {
								result.setSpan(typefaceSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
				}
				break;

			case ATTRIBUTE_FOREGROUND_COLOR:
				// The value is converted to a string and then to a color.
				result.setSpan(new ForegroundColorSpan(TiConvert.toColor(TiConvert.toString(value))),
						start,
						end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
				);
				break;

			case ATTRIBUTE_BACKGROUND_COLOR:
				result.setSpan(new BackgroundColorSpan(TiConvert.toColor(TiConvert.toString(value))),
						start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
				);
				break;

			case ATTRIBUTE_STRIKETHROUGH_STYLE:
				result.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				break;

			case ATTRIBUTE_UNDERLINES_STYLE:
				result.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				break;

			case ATTRIBUTE_LINK:
				// Links without a value are skipped.
				if (value != null) {
					result.setSpan(new LocalUrlSpan(TiConvert.toString(value), position, urlClick), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				break;

			case ATTRIBUTE_PARAGRAPH_STYLE:
				KrollDict paragraphStyle = toKrollDict(value);
				if (paragraphStyle != null) {
					// <ANDROID> alignment in paragraph style:
					if (paragraphStyle.containsKey("alignment")) {
						AlignmentSpan.Standard alignmentSpan;
						// A missing or unconvertible alignment becomes -1, which matches no case
						// and adds no span.
						final int alignment = TiConvert.toInt(paragraphStyle.get("alignment"), -1);
						switch (alignment) {
						case 1: // center
							alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
							break;
						case 0: // left
							alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
							break;
						case 2: // right
							alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
							break;
						default:
							alignmentSpan = null;
							break;
						}
						if (alignmentSpan != null) {
							result.setSpan(alignmentSpan,
									start,
									end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
							);
						}
					}

					// <IOS> line height in paragraph style:
					Integer height = null;
					
					// Line height and spacing are converted to raw pixels; both may be set, but
					// AbsoluteHeightSpan then uses the height only.
					if (paragraphStyle.containsKey("lineHeight") && (activity != null)) {
						height = (int) TiUIHelper.getRawSize(paragraphStyle.getAsString("lineHeight"),
								activity
						);
					}

					Integer spacing = null;
					
					if (paragraphStyle.containsKey("lineSpacing") && (activity != null)) {
						spacing = (int) TiUIHelper.getRawSize(paragraphStyle.getAsString("lineSpacing"),
								activity
						);
					}
					
					if ((height != null) || (spacing != null)) {
						result.setSpan(new AbsoluteHeightSpan(height, spacing),
								start,
								end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
						);
					}
				}
				break;

			default:
				break;
			}
		}

		return result;
	}


	/**
	 * Accepts a KrollDict as is or wraps a HashMap in a new KrollDict; anything else gives null,
	 * which callers treat as a malformed value.
	 */
	private static KrollDict toKrollDict(final Object object) {
		if (object instanceof KrollDict) {
			return (KrollDict) object;
		}

		if (object instanceof HashMap<?, ?>) {
			final HashMap map = (HashMap) object;
			return new KrollDict(map);
		}

		return null;
	}

}
