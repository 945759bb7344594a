/*
 * Reads one XML asset through the app's AssetManager and pulls a different slice of it out in each
 * public method. Every method opens the same asset path given at construction and runs a fresh SAX
 * pass with its own inner handler. It then closes the stream and returns whatever that handler
 * collected. Handlers keep all parse state in their own fields and are created anew per call, so
 * nothing carries over between calls. Story and page selection compares sequence attributes
 * against the numbers passed in.
 */
package com.meldalio.mv.a119;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ContentsParser {
	private Context context = null;
	/**
	 * Asset-relative path opened anew by every parsing method; it is not reassigned after
	 * construction.
	 */
	private String xmlFilePath = null;

	public ContentsParser(Context c, String s) {
		xmlFilePath = s;
		context = c;
	}

	/**
	 * Collects identifiers from the attributes of svc_info and content elements. A key appears
	 * only if its element was seen, and an attribute missing from a present element gives that key
	 * a null value.
	 */
	public HashMap<String, String> contentInfo() {
		InputStream is = null;
		ContentInfoHandler handler = null;
		try {
			AssetManager am = context.getAssets();
			is = am.open(xmlFilePath);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader read = saxParser.getXMLReader();
			handler = new ContentInfoHandler();
			read.setContentHandler(handler);
			// parse drives the handler callbacks synchronously, so once it returns the handler
			// holds its finished result.
			read.parse(new InputSource(is));
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception f) {
			}
		}

		return handler.getContentInfo();
	}

	/**
	 * Returns the text of content_nm under contentNm, and under imagePath the text of the preview
	 * element whose type and target parse to 1 and 0.
	 */
	public HashMap<String, String> mainInfo() {
		InputStream is = null;
		MainInfoHandler handler = null;
		try {
			AssetManager am = context.getAssets();
			is = am.open(xmlFilePath);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader read = saxParser.getXMLReader();
			handler = new MainInfoHandler();
			read.setContentHandler(handler);
			read.parse(new InputSource(is));
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception f) {
			}
		}

		return handler.getMainInfo();
	}

	/**
	 * Gathers the text of several descriptive elements, plus the author name attribute, into one
	 * map; ContentIntroHandler fixes the key names.
	 */
	public HashMap<String, String> contentIntro() {
		InputStream is = null;
		ContentIntroHandler handler = null;
		try {
			AssetManager am = context.getAssets();
			is = am.open(xmlFilePath);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader read = saxParser.getXMLReader();
			handler = new ContentIntroHandler();
			read.setContentHandler(handler);
			read.parse(new InputSource(is));
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception f) {
			}
		}

		return handler.getContentIntro();
	}

	/**
	 * storyNum is compared with story_sequence unshifted, so it must use the same numbering as the
	 * XML.
	 */
	public HashMap<String, String> packageContentInfo(int storyNum) {
		InputStream is = null;
		PackageContentInfoHandler handler = null;
		try {
			AssetManager am = context.getAssets();
			is = am.open(xmlFilePath);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader read = saxParser.getXMLReader();
			handler = new PackageContentInfoHandler(storyNum);
			read.setContentHandler(handler);
			read.parse(new InputSource(is));
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception f) {
			}
		}

		return handler.getContentInfo();
	}

	/**
	 * storyNum and pageNum use the XML's own numbering. The handler adds one to both sides before
	 * comparing, which leaves the match unchanged. The result is null when no page matched.
	 */
	public HashMap<String, Object> imageInfo(int storyNum, int pageNum) {
		InputStream is = null;
		ImageInfoHandler handler = null;
		try {
			AssetManager am = context.getAssets();
			is = am.open(xmlFilePath);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader read = saxParser.getXMLReader();
			handler = new ImageInfoHandler(storyNum, pageNum);
			read.setContentHandler(handler);
			read.parse(new InputSource(is));
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception f) {
			}
		}

		return handler.getImageInfo();
	}

	/**
	 * Returns an array sized by the matching story's image_count, where slot i holds
	 * preview_file_path of the page whose page_sequence is i. Slots with no page stay null, and
	 * the whole result is null if no story matches.
	 */
	public String[] galleryImageParser(int storyNum) {
		InputStream is = null;
		GallerySaxHandler handler = null;

		try {
			AssetManager am = context.getAssets();
			
			is = am.open(xmlFilePath);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader read = saxParser.getXMLReader();
			handler = new GallerySaxHandler(storyNum);
			read.setContentHandler(handler);
			read.parse(new InputSource(is));
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception f) {
			}
		}
		
		return handler.getGalleryInfo();
	}

	/**
	 * Returns the trimmed text of the last key_info element in the document, or null if there is
	 * none.
	 */
	public String getKey() {
		InputStream is = null;
		KeySaxHanlder handler = null;
		try {
			AssetManager am = context.getAssets();
			is = am.open(xmlFilePath);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader read = saxParser.getXMLReader();
			handler = new KeySaxHanlder();
			read.setContentHandler(handler);
			read.parse(new InputSource(is));
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception f) {
			}
		}
		
		return handler.getKey();
	}

	/**
	 * boolKey gates characters so that only text inside key_info reaches sb.
	 */
	private class KeySaxHanlder extends DefaultHandler {
		private String key = null;
		private boolean boolKey = false;
		private StringBuffer sb = null;

		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			if (localName.equals("key_info")) {
				boolKey = true;
				// A fresh buffer per key_info element keeps text from an earlier element out of
				// the next one.
				sb = new StringBuffer();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (localName.equals("key_info")) {
				// Trimming drops the indentation and line breaks that surround the value in the
				// XML.
				key = sb.toString().trim();

				boolKey = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (boolKey) {
				String tmpString = new String(ch, start, length);
				// Text can arrive in several chunks. Chunks that are empty or a lone newline are
				// skipped; any other chunk, including other whitespace, is appended and later
				// trimmed.
				if (!tmpString.equals("") && !tmpString.equals("\n"))
					sb.append(tmpString);
			}
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * storySeq holds the sequence of the most recent story start tag, so endElement can tell
	 * whether the story being closed is the selected one.
	 */
	private class GallerySaxHandler extends DefaultHandler {
		private String[] galleryInfo = null;
		private int storyNum = 0;
		private int storySeq = 0;
		private boolean boolStory = false;

		public GallerySaxHandler(int storyNum) {
			this.storyNum = storyNum;
		}

		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			if (localName.equals("story")) {
				// Sequences are compared as given, without the one-based shift that
				// ImageInfoHandler applies.
				storySeq = Util.toInt(attrs.getValue("story_sequence"));
				if (storySeq == storyNum) {
					boolStory = true;
					int imageCount = Util.toInt(attrs.getValue("image_count"));
					// The array is sized from image_count, so page_sequence must lie in
					// 0..image_count-1; for example, image_count 3 allows pages 0, 1 and 2.
					galleryInfo = new String[imageCount];
				}
			} else if (localName.equals("page_info") && boolStory) {
				int page = Util.toInt(attrs.getValue("page_sequence"));
				galleryInfo[page] = attrs.getValue("preview_file_path");
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Clearing the flag stops page_info elements of later stories from writing into this
			// story's array.
			if (localName.equals("story") && storySeq == storyNum)
				boolStory = false;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
		}

		public String[] getGalleryInfo() {
			return galleryInfo;
		}
	}

	/**
	 * Builds the description of one page: its file path, its cut mode and an ordered list of cuts.
	 * Each cut is a map holding a four-int rectangle and its effect, vibration and sound settings.
	 */
	private class ImageInfoHandler extends DefaultHandler {
		private HashMap<String, Object> imageInfo = null;
		private int[] arCutImage = null;
		private HashMap<String, Object> cutInfo = null;
		private Vector<HashMap<String, Object>> vecCutInfo = null;
		private int imageWidth = 0;
		private int imageHeight = 0;
		private int storyNum = 0;
		private int pageNum = 0;
		private int storySeq = 0;
		private int pageSeq = 0;
		private boolean boolStory = false;
		/**
		 * True only between the start and end tags of the selected page_info, so cut_info elements
		 * of other pages are ignored.
		 */
		private boolean boolPage = false;

		public ImageInfoHandler(int storyNum, int pageNum) {
			// Both targets are shifted by one, and the sequences read from the XML get the same
			// shift. For example, storyNum 0 matches story_sequence 0 because 1 == 1.
			this.storyNum = storyNum + 1;
			this.pageNum = pageNum + 1;
		}

		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			// content_info must come before the page, so that imageWidth and imageHeight are known
			// when the full-image first cut is built.
			if (localName.equals("content_info")) {
				imageWidth = Util.toInt(attrs.getValue("image_width"));
				imageHeight = Util.toInt(attrs.getValue("image_height"));
			} else if (localName.equals("story")) {
				storySeq = Util.toInt(attrs.getValue("story_sequence")) + 1;
				if (storySeq == storyNum)
					boolStory = true;
			} else if (localName.equals("page_info")) {
				if (boolStory) {
					pageSeq = Util.toInt(attrs.getValue("page_sequence")) + 1;
					if (pageSeq == pageNum) {
						boolPage = true;
						imageInfo = new HashMap<String, Object>();
						imageInfo.put("contentsFilePath", attrs.getValue("contents_file_path"));
						imageInfo.put("cutMode", attrs.getValue("cut_mode"));
						vecCutInfo = new Vector<HashMap<String, Object>>();

						// 기본 셋팅
						cutInfo = new HashMap<String, Object>();
						// The first cut covers the whole image, from (0,0) to
						// (imageWidth,imageHeight), so a page with no cut_info elements still
						// yields one cut.
						arCutImage = new int[4];
						arCutImage[0] = 0;
						arCutImage[1] = 0;
						arCutImage[2] = imageWidth;
						arCutImage[3] = imageHeight;

						cutInfo.put("arCutImage", arCutImage);
						cutInfo.put("cutEffect", "no");
						cutInfo.put("vibration", "N");
						cutInfo.put("sound", "");

						// Dropping the field references makes the next cut allocate its own array
						// and map instead of sharing this one.
						arCutImage = null;

						vecCutInfo.add(cutInfo);
						cutInfo = null;
					}
				}
			} else if (localName.equals("cut_info") && boolPage) {
				// The cut map is built at the start tag but appended only at the end tag, so the
				// cuts follow document order after the default cut.
				cutInfo = new HashMap<String, Object>();
				arCutImage = new int[4];

				// Indices 0 and 1 hold one corner and indices 2 and 3 the other, the same layout
				// as the default cut.
				arCutImage[0] = Util.toInt(attrs.getValue("x1"));
				arCutImage[1] = Util.toInt(attrs.getValue("y1"));
				arCutImage[2] = Util.toInt(attrs.getValue("x2"));
				arCutImage[3] = Util.toInt(attrs.getValue("y2"));

				cutInfo.put("arCutImage", arCutImage);
				cutInfo.put("cutEffect", attrs.getValue("cut_effect"));
				cutInfo.put("vibration", attrs.getValue("vibration"));
				cutInfo.put("sound", attrs.getValue("sound"));

				arCutImage = null;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (localName.equals("story")) {
				if (storySeq == storyNum)
					boolStory = false;
			} else if (localName.equals("page_info")) {
				if (boolPage) {
					boolPage = false;
					// The finished cut list is attached to the page map only when that page_info
					// closes.
					imageInfo.put("cutInfo", vecCutInfo);

					vecCutInfo = null;
				}
			} else if (localName.equals("cut_info") && boolPage) {
				// Appends the cut built at the matching start tag; this relies on cut_info
				// elements not nesting, since cutInfo holds one cut at a time.
				vecCutInfo.add(cutInfo);
				cutInfo = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
		}

		public HashMap<String, Object> getImageInfo() {
			return imageInfo;
		}
	}

	/**
	 * Reports display settings, the image count of one story and the number of story elements.
	 */
	private class PackageContentInfoHandler extends DefaultHandler {
		private HashMap<String, String> contentInfo = null;
		private int storyCnt = 0;
		private int storySeq = 0;
		private int storyNum = 0;

		public PackageContentInfoHandler(int storyNum) {
			this.storyNum = storyNum;
		}

		@Override
		public void startDocument() {
			contentInfo = new HashMap<String, String>();
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			if (localName.equals("content_info")) {
				contentInfo.put("imageScale", attrs.getValue("zoom"));
				contentInfo.put("bgColor", attrs.getValue("bg_color"));
			} else if (localName.equals("story")) {
				// Every story is counted, whether or not it is the selected one.
				storyCnt++;
				storySeq = Util.toInt(attrs.getValue("story_sequence"));

				// Only the selected story sets imageCount; if none matches, the key is absent.
				if (storySeq == storyNum)
					contentInfo.put("imageCount", attrs.getValue("image_count"));

			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (localName.equals("content_info")) {
				// Only story elements seen before content_info closes are included in storyCnt.
				contentInfo.put("storyCnt", String.valueOf(storyCnt));
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
		}

		public HashMap<String, String> getContentInfo() {
			return contentInfo;
		}
	}

	/**
	 * charFlag turns on at the start tag of any captured element, and sb collects characters until
	 * the matching end tag stores and clears the text. One flag and one buffer serve every
	 * captured element, so each element's text stays separate only when captured elements do not
	 * nest.
	 */
	private class ContentIntroHandler extends DefaultHandler {
		private HashMap<String, String> contentIntro = null;
		private StringBuffer sb = null;
		private boolean charFlag = false;

		@Override
		public void startDocument() {
			contentIntro = new HashMap<String, String>();
			sb = new StringBuffer();
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			if (localName.equals("story_author")) {
				// The author is taken from an attribute, not from element text.
				contentIntro.put("storyAuthor", attrs.getValue("author_nm"));
			} else if (localName.equals("publisher")) {
				charFlag = true;
			} else if (localName.equals("genre")) {
				charFlag = true;
			} else if (localName.equals("publish_date")) {
				charFlag = true;
			} else if (localName.equals("content_nm")) {
				charFlag = true;
			} else if (localName.equals("synopsis")) {
				charFlag = true;
			} else if (localName.equals("preview")) {
				// type and target are compared as strings here, so a value such as "01" does not
				// match, unlike the integer check in MainInfoHandler.
				if (attrs.getValue("type").equals("1") && attrs.getValue("target").equals("0"))
					charFlag = true;
			} else if (localName.equals("rating_count")) {
				charFlag = true;
			} else if (localName.equals("rating")) {
				charFlag = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (localName.equals("publisher")) {
				if (charFlag) {
					contentIntro.put("publisher", sb.toString());
					charFlag = false;
					sb.delete(0, sb.length());
				}
			} else if (localName.equals("genre")) {
				if (charFlag) {
					contentIntro.put("genre", sb.toString());
					charFlag = false;
					sb.delete(0, sb.length());
				}
			} else if (localName.equals("publish_date")) {
				if (charFlag) {
					contentIntro.put("publishDate", sb.toString());
					charFlag = false;
					sb.delete(0, sb.length());
				}
			} else if (localName.equals("content_nm")) {
				if (charFlag) {
					contentIntro.put("contentNm", sb.toString());
					charFlag = false;
					sb.delete(0, sb.length());
				}
			} else if (localName.equals("synopsis")) {
				if (charFlag) {
					contentIntro.put("synopsis", sb.toString());
					charFlag = false;
					sb.delete(0, sb.length());
				}
			} else if (localName.equals("preview")) {
				// A preview that failed the type and target test left charFlag off, so nothing is
				// stored for it.
				if (charFlag) {
					contentIntro.put("imageThumb", sb.toString());
					charFlag = false;
					sb.delete(0, sb.length());
				}
			} else if (localName.equals("rating_count")) {
				if (charFlag) {
					contentIntro.put("ratingCount", sb.toString());
					charFlag = false;
					sb.delete(0, sb.length());
				}
			} else if (localName.equals("rating")) {
				if (charFlag) {
					contentIntro.put("rating", sb.toString());
					charFlag = false;
					sb.delete(0, sb.length());
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (charFlag) {
				// Appends every chunk untrimmed, so stored values keep any surrounding whitespace
				// from the XML.
				sb.append(ch, start, length);
			}
		}

		public HashMap<String, String> getContentIntro() {
			return contentIntro;
		}
	}

	/**
	 * Captures only the content name and the preview path, sharing one flag and buffer in the same
	 * way as ContentIntroHandler.
	 */
	private class MainInfoHandler extends DefaultHandler {
		private HashMap<String, String> mainInfo = null;
		private StringBuffer sb = null;
		private boolean charFlag = false;

		@Override
		public void startDocument() {
			mainInfo = new HashMap<String, String>();
			sb = new StringBuffer();
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			if (localName.equals("content_nm")) {
				charFlag = true;
			} else if (localName.equals("preview") && Util.toInt(attrs.getValue("type")) == 1 &&
					Util.toInt(attrs.getValue("target")) == 0) {
				// type and target are parsed with Util.toInt before the comparison rather than
				// compared as text.
				charFlag = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (localName.equals("content_nm")) {
				if (charFlag) {
					mainInfo.put("contentNm", sb.toString());
					charFlag = false;
					// Clearing sb after each store keeps the next captured element from inheriting
					// this text.
					sb.delete(0, sb.length());
				}
			} else if (localName.equals("preview")) {
				if (charFlag) {
					mainInfo.put("imagePath", sb.toString());
					charFlag = false;
					sb.delete(0, sb.length());
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (charFlag) {
				sb.append(ch, start, length);
			}
		}

		public HashMap<String, String> getMainInfo() {
			return mainInfo;
		}
	}

	/**
	 * Reads attributes only; if svc_info or content appears more than once, later values overwrite
	 * earlier ones.
	 */
	private class ContentInfoHandler extends DefaultHandler {
		private HashMap<String, String> contentInfo = null;

		@Override
		public void startDocument() {
			contentInfo = new HashMap<String, String>();
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			if (localName.equals("svc_info")) {
				contentInfo.put("channelCd", attrs.getValue("channel_cd"));
				contentInfo.put("viewType", attrs.getValue("view_type"));
				contentInfo.put("contentLang", attrs.getValue("language"));
			} else if (localName.equals("content")) {
				contentInfo.put("contentId", attrs.getValue("content_id"));
				contentInfo.put("contentNm", attrs.getValue("content_nm"));
				contentInfo.put("comicId", attrs.getValue("comic_id"));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
		}

		@Override
		public void characters(char[] ch, int start, int length) {
		}

		public HashMap<String, String> getContentInfo() {
			return contentInfo;
		}
	}
}
