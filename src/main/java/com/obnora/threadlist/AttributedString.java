/*
 * Converts a script-side value into styled Android text: a plain CharSequence passes through,
 * while a map with "text" and an "attributes" array becomes a SpannableString carrying spans for
 * each valid attribute. Each attribute has a numeric type, a [start, length] range and a value,
 * and invalid entries are logged and skipped so the rest still apply. A font family is looked up
 * first in the static map set by setTypefaces, then among system typefaces, then in app assets
 * through an activity. Two private span classes cover what the platform spans lack: applying a
 * Typeface object with synthetic bold or italic, and forcing line height or extra spacing.
 */
package com.obnora.threadlist;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiUIHelper;

public class AttributedString {

	/**
	 * Applies a Typeface object instead of a family name, at both draw and measure time, so
	 * measured widths match what is drawn.
	 */
	private static class CustomTypefaceSpan extends TypefaceSpan {

		private final Typeface _typeface;

		public CustomTypefaceSpan(Typeface typeface) {
			super("sans-serif"); // must call back to its super to apply the rest of the arguments properly, but it'd be replaced by _typeface
			if (typeface == null) {
				throw new RuntimeException("typeface is not initialized");
			}
			this._typeface = typeface;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			applyCustomTypeFace(ds, _typeface);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			applyCustomTypeFace(paint, _typeface);
		}

		// Fakes bold and italic for the style bits the paint has but the typeface lacks,
		// then applies the typeface.
		private void applyCustomTypeFace(Paint paint, Typeface tf) {
			Typeface old = paint.getTypeface();
			int oldStyle = old == null ? 0 : old.getStyle();
			// Bits the paint's current style has but tf lacks; for example a bold-italic paint (3)
			// with a bold typeface (1) gives 3 & ~1 = 2, so only italic is faked.
			int diff = oldStyle & ~tf.getStyle();
			if ((diff & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}
			if ((diff & Typeface.ITALIC) != 0) {
				// A negative skew slants glyphs to the right, imitating italic for a typeface
				// without an italic style.
				paint.setTextSkewX(-0.25f);
			}
			paint.setTypeface(tf);
		}
	}

	/**
	 * Preloaded fonts keyed by family name; setTypefaces must be called before converting any font
	 * attribute that names a family, since toSpannable reads this map directly.
	 */
	private static HashMap<String, Typeface> _s_fontsMap;

	public static void setTypefaces(HashMap<String, Typeface> fontsMap) {
		_s_fontsMap = fontsMap;
	}

	/**
	 * Attribute type codes matched against each attribute's "type"; 6 has no case, so such an
	 * attribute passes range checks and then adds nothing.
	 */
	private static final int ATTRIBUTE_FONT = 0; // KrollDict
	private static final int ATTRIBUTE_FOREGROUND_COLOR = 1; // String
	private static final int ATTRIBUTE_BACKGROUND_COLOR = 2; // String
	private static final int ATTRIBUTE_STRIKETHROUGH_STYLE = 3;
	private static final int ATTRIBUTE_UNDERLINES_STYLE = 4;
	private static final int ATTRIBUTE_LINK = 5; // String
	private static final int ATTRIBUTE_PARAGRAPH_STYLE = 7; // KrollDict

	/**
	 * Forces either a total line height or extra space below the line; when both are given, height
	 * wins and spacing is ignored.
	 */
	private static class AbsoluteHeightSpan implements LineHeightSpan
	{
		private final Integer _height;
		private final Integer _spacing;

		AbsoluteHeightSpan(Integer height, Integer spacing) {
			_height = height;
			_spacing = spacing;
		}

		@Override
		public void chooseHeight(CharSequence text, int start, int end,
								 int spanstartv, int lineHeight, FontMetricsInt fm)
		{
			if (_height != null) {
				// Example: height 40 with bottom 8 and ascent -24 (span 32) gives addition 8, so
				// top and ascent move up by 8 and bottom minus ascent becomes 40.
				int addition = _height - (fm.bottom - fm.ascent);
				fm.top -= addition;
				fm.ascent -= addition;
			} else
			//noinspection ConstantConditions
			if (_spacing != null) {
				// Spacing grows the line downward only, leaving the text's top position unchanged.
				fm.bottom += _spacing;
				fm.descent += _spacing;
			}
		}
	}


	/**
	 * Converts a value into a CharSequence. A CharSequence is returned as is (or empty when blank);
	 * an object with "text" and an "attributes" array is turned into a styled SpannableString.
	 */
	public static CharSequence toSpannable(Object val, Activity activity) {
		CharSequence result = "";

		if (val == null) {
			return result;
		}

		if (val instanceof CharSequence) {
			final CharSequence cs = (CharSequence) val;
			if (cs.toString().trim().length() != 0) {
				result = (CharSequence) val;
			}
			return result;
		}

		// Only a KrollDict or a HashMap is accepted as an object; anything else returns "" after a
		// warning.
		KrollDict firstLevel = toKrollDict(val);
		if (firstLevel == null) {
			Logger.warn("AttributedString: argument is not an object");
			return result;
		}

		String text = firstLevel.getString("text");
		if (text == null || text.trim().length() == 0) {
			return result;
		}

		SpannableString span = new SpannableString(text);
		result = span;

		Object attributes = firstLevel.get("attributes");
		// Attributes must arrive as an Object[]; otherwise the unstyled text is returned.
		if (!(attributes instanceof Object[])) {
			Logger.warn("AttributedString: attributed string with bad attributes: " + text);
			return result;
		}

		// The activity is needed only to convert size units and load asset fonts; if none can be
		// found, those parts are skipped.
		Activity currAct = activity;
		if (currAct == null) {
			currAct = TiApplication.getAppCurrentActivity();
			if (currAct == null) {
				currAct = TiApplication.getAppRootOrCurrentActivity();
			}
		}

		Object[] attributesObj = (Object[]) attributes;
		for (Object attribute : attributesObj) {
			KrollDict value = toKrollDict(attribute);
			if (value == null) {
				Logger.warn("AttributedString: attribute is not an object: " + text);
				continue;
			}

			Object _attrType = value.get("type");
			if (_attrType == null) {
				Logger.warn("AttributedString: attribute must contain a type: " + text);
				continue;
			}

			Object _range = value.get("range");
			int[] range = null;
			if (_range instanceof Object[]) {
				range = TiConvert.toIntArray((Object[]) _range);
			}

			if (range == null || range.length < 2) {
				if (range == null) {
					Logger.warn("AttributedString: attribute " + TiConvert.toInt( _attrType) + ": null range: " + text);
				} else {
					Logger.warn("AttributedString: attribute " + TiConvert.toInt(_attrType) + ": short range: " + range.length + " - "+ text);
				}
				continue;
			}

			int start = range[0];
			// The range is [start, length]; for example [2, 3] on "abcdef" gives start 2 and end
			// 5, covering "cde".
			int end = start + range[1];
			int length = span.length();

			// Rejects negative or out-of-bounds positions and empty ranges, since start >= end
			// also catches a zero length.
			if (start < 0 || end < 0 || start > length || end > length || start >= end) {
				Logger.warn("AttributedString: attribute " + TiConvert.toInt(_attrType) + ": illegal range: [" + start + "-" + end + "], string length=" + length + " - "+ text);
				continue;
			}

			Object _v = value.get("value");
			int type = TiConvert.toInt(_attrType);
			switch (type) {
				case ATTRIBUTE_FONT: { // KrollDict
					KrollDict fontProp = toKrollDict(_v);
					if (fontProp != null) {
						String[] props = TiUIHelper.getFontProperties(fontProp);
						if (props != null) {
							if (props[0] != null && currAct != null) { // size
								// Every span here is EXCLUSIVE_EXCLUSIVE, so text inserted at
								// either edge stays outside the styling.
								AbsoluteSizeSpan fontSizeSpan = new AbsoluteSizeSpan((int) TiUIHelper.getRawSize(props[0], currAct));
								span.setSpan(fontSizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							if (props[2] != null || props[3] != null) { // bold and italic
								int style = TiUIHelper.toTypefaceStyle(props[2], props[3]);
								StyleSpan fontStyleSpan = new StyleSpan(style);
								span.setSpan(fontStyleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
							if (props[1] != null) { // font family
								final CharacterStyle cs;
								// A preloaded font takes precedence over a system family of the
								// same name.
								if (_s_fontsMap.containsKey(props[1])) {
									cs = new CustomTypefaceSpan(_s_fontsMap.get(props[1]));
								} else
								if (TiUIHelper.isAndroidTypeface(props[1])) { // is it a system font?
									cs = new TypefaceSpan(props[1]);
								} else
								if (currAct != null) {
									// search within application's assets
									cs = new CustomTypefaceSpan(TiUIHelper.toTypeface(currAct, props[1]));
								} else {
									cs = null;
								}
								if (cs != null) {
									span.setSpan(cs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							}
						}
					}
					break;
				}
				case ATTRIBUTE_FOREGROUND_COLOR: { // String
					// Unlike the link case there is no null check, so a missing value is passed
					// straight to the color conversion.
					ForegroundColorSpan fontColorSpan = new ForegroundColorSpan(TiConvert.toColor(TiConvert.toString(_v)));
					span.setSpan(fontColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
				case ATTRIBUTE_BACKGROUND_COLOR: { // String
					BackgroundColorSpan backColorSpan = new BackgroundColorSpan(TiConvert.toColor(TiConvert.toString(_v)));
					span.setSpan(backColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
				case ATTRIBUTE_STRIKETHROUGH_STYLE: { // value is ignored
					StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
					span.setSpan(strikethroughSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
				case ATTRIBUTE_UNDERLINES_STYLE: { // value is ignored
					UnderlineSpan underlineSpan = new UnderlineSpan();
					span.setSpan(underlineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
				case ATTRIBUTE_LINK: { // String
					if (_v != null) {
						URLSpan urlSpan = new URLSpan(TiConvert.toString(_v));
						span.setSpan(urlSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					break;
				}
				case ATTRIBUTE_PARAGRAPH_STYLE: { // KrollDict
					KrollDict paragraphProp = toKrollDict(_v);
					if (paragraphProp != null) {
						// alignment
						if (paragraphProp.containsKey("alignment")) {
							// A value that can't be converted becomes -1; it and anything other
							// than 0, 1 or 2 add no alignment span.
							int alignment = TiConvert.toInt(paragraphProp.get("alignment"), -1);
							AlignmentSpan.Standard alignmentSpan = null;
							switch (alignment) {

								case 0: // left
									alignmentSpan = new AlignmentSpan.Standard(Alignment.ALIGN_NORMAL);
									break;

								case 1: // center
									alignmentSpan = new AlignmentSpan.Standard(Alignment.ALIGN_CENTER);
									break;

								case 2: // right
									alignmentSpan = new AlignmentSpan.Standard(Alignment.ALIGN_OPPOSITE);
									break;

							}
							if (alignmentSpan != null) {
								span.setSpan(alignmentSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}

						// lineHeight, lineSpacing
						Integer lineHeight = paragraphProp.containsKey("lineHeight") && currAct != null ? (int) TiUIHelper.getRawSize(paragraphProp.getAsString("lineHeight"), currAct) : null;
						// Without an activity both stay null and no height span is added, even if
						// the keys are present.
						Integer lineSpacing = paragraphProp.containsKey("lineSpacing") && currAct != null ? (int) TiUIHelper.getRawSize(paragraphProp.getAsString("lineSpacing"), currAct) : null;

						if (lineHeight != null || lineSpacing != null) {
							// When both values are set, only lineHeight takes effect inside
							// AbsoluteHeightSpan.
							final AbsoluteHeightSpan spacingSpan = new AbsoluteHeightSpan(lineHeight, lineSpacing);
							span.setSpan(spacingSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						// truncate - not supported
					}

					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns a KrollDict as is, wraps a HashMap in a new KrollDict, and returns null for anything
	 * else including null, which callers treat as "not an object".
	 */
	private static KrollDict toKrollDict(Object obj) {
		KrollDict res;
		if (obj instanceof KrollDict) {
			res = (KrollDict) obj;
		} else if (obj instanceof HashMap) {
			//noinspection rawtypes
			HashMap map = (HashMap) obj;
			//noinspection unchecked
			res = new KrollDict(map);
		} else {
			res = null;
		}
		return res;
	}
}
