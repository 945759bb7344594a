/*
 * Turns XML responses from a content service into nested HashMap and ArrayList structures, with
 * one public method per response kind. Each public method builds a fresh SAX parser, attaches a
 * new private handler, parses the whole stream and returns the map that handler built. Each
 * handler works the same way: startDocument creates the result map and a shared StringBuffer, and
 * startElement sets charsFlag for elements whose text is wanted. The characters method appends
 * text only while that flag is set, and endElement stores the buffered text under a camelCase key
 * and then empties the buffer. In every handler but ResultHandler, a wrapper element writes
 * "result" as "T" and a result element writes "F", while result_code and result_msg become
 * resultCode and resultMsg.
 */
package com.meldalio.mv.a119;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Has no fields of its own, so one instance can serve many calls; each call creates its own
 * factory, parser and handler, and parse state lives only in that handler.
 */
public class CMSInterfaceParser {

    /** Result Parser */
    public HashMap<String, String> getResult(InputStream is) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        // Declared outside the try so that the return statement after the catch can reach it.
        ResultHandler handler = null;

        try {
            // A new factory and parser on every call, so two calls never share one parser.
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            // The XMLReader takes the handler through setContentHandler, so start, end and
            // character events go straight to it.
            xr = sp.getXMLReader();
            handler = new ResultHandler();
            xr.setContentHandler(handler);
            // Given a byte stream, the parser works out the character encoding from the bytes and
            // the XML declaration, then reads the stream to the end of the document.
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            // A malformed response shows up only on the error stream; callers see it as keys
            // missing from the returned map.
            e.printStackTrace();
        }

        // The handler's map, created in its startDocument.
        return handler.getResult();
    }

    /** Login Parser */
    public HashMap<String, String> getLoginResult(InputStream is) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        LoginHandler handler = null;

        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            handler = new LoginHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Returns the map built during the parse; callers check result before reading the success
        // keys.
        return handler.getLoginResult();
    }

    /** Rating Information Parser */
    public HashMap<String, String> getRatingInfo(InputStream is) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        RatingInfoHandler handler = null;

        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            handler = new RatingInfoHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Every value is the raw element text as a String.
        return handler.getRatingInfo();
    }

    /** Comment List Parser */
    public HashMap<String, Object> getCommentList(InputStream is) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        CommentListHandler handler = null;

        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            handler = new CommentListHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The map holds contentId and cnt from the rating_comments attributes, plus commentList
        // once that element has closed.
        return handler.getCommentList();
    }

    /** Content Rating Parser */
    public HashMap<String, String> getContentRating(InputStream is) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        ContentRatingHandler handler = null;

        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            handler = new ContentRatingHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return handler.getContentRating();
    }

    /** Banner List Parser */
    public HashMap<String, Object> getBannerList(InputStream is) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        BannerHandler handler = null;

        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            handler = new BannerHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return handler.getBannerList();
    }

    /** Story List Parser */
    public HashMap<String, Object> getStoryList(InputStream is) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        StoryListHandler handler = null;

        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            handler = new StoryListHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return handler.getStoryList();
    }

    /** Content List Parser */
    public HashMap<String, Object> getContentList(InputStream is) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        ContentListInfoHandler handler = null;

        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            handler = new ContentListInfoHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return handler.getContentListInfo();
    }

    /** Content Information Parser */
    public HashMap<String, Object> getContentInfo(InputStream is) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        ContentInfoHandler handler = null;

        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            handler = new ContentInfoHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return handler.getContentsInfo();
    }

    /** Comic Information Parser */
    public HashMap<String, Object> getComicInfo(InputStream is, int contentInclude) {

        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        ComicInfoHandler handler = null;

        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            handler = new ComicInfoHandler(contentInclude);
            xr.setContentHandler(handler);
            xr.parse(new InputSource(is));
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The returned map holds comic-level keys, storyAuthInfo and pictureAuthInfo maps, and
        // contentList when contents were collected.
        return handler.getComicInfo();
    }

    /**
     * Collects only result_code and result_msg, wherever they appear in the document; unlike the
     * other handlers it never writes a "result" key.
     */
    private class ResultHandler extends DefaultHandler {

        /**
         * Holds the keys resultCode and resultMsg; it stays null until startDocument runs.
         */
        private HashMap<String, String> result = null;

        /**
         * One buffer is reused for every captured element. The characters method may deliver one
         * element's text in several chunks, so text builds up here and is read only when the
         * element ends.
         */
        private StringBuffer sb = null;

        /**
         * True from the start tag to the end tag of a captured element, so text outside those
         * elements, such as whitespace between tags, is ignored.
         */
        private boolean charsFlag = false;

        @Override
        public void startDocument() {
            // Created here rather than at construction, so each parse starts from an empty map and
            // buffer.
            result = new HashMap<String, String>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            // Both elements only open text capture; their values are stored in endElement.
            if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("result_code")) {
                charsFlag = false;
                // Example: <result_code>0</result_code> gives resultCode "0", and an empty element
                // gives "". A later result_code overwrites the earlier one.
                result.put("resultCode", sb.toString());
                // Emptying the buffer keeps one element's text from being put in front of the next
                // captured value.
                sb.delete(0, sb.length());
            } else if(localName.equals("result_msg")) {
                charsFlag = false;
                result.put("resultMsg", sb.toString());
                sb.delete(0, sb.length());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Chunks can be split at any point, so the text must be appended rather than assigned.
            if(charsFlag == true) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Returns the map itself, so later changes by the caller affect the same object.
         */
        public HashMap<String, String> getResult() {
            return result;
        }
    }

    /**
     * Tells success from failure by which wrapper opens: signin_result marks success and result
     * marks failure. Either one writes result before any child value arrives.
     */
    private class LoginHandler extends DefaultHandler {

        /**
         * Keys: result, loginTime, loginToken, resultCode and resultMsg.
         */
        private HashMap<String, String> loginResult = null;

        private StringBuffer sb = null;

        private boolean charsFlag = false;

        @Override
        public void startDocument() {
            loginResult = new HashMap<String, String>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            if(localName.equals("signin_result")) {
                // Written when the element opens, so result is set even if the success body has no
                // captured children.
                loginResult.put("result", "T");
            } else if(localName.equals("login_time")) {
                charsFlag = true;
            } else if(localName.equals("login_token")) {
                charsFlag = true;
            } else if(localName.equals("result")) {
                // If both wrapper elements appear, the one opened last decides the value of
                // result.
                loginResult.put("result", "F");
            } else if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("login_time")) {
                charsFlag = false;
                // Text is stored as it stands, with no trimming, so whitespace inside the element
                // stays in the value.
                loginResult.put("loginTime", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("login_token")) {
                charsFlag = false;
                // The token text is kept as a plain String; nothing here checks its format or
                // length.
                loginResult.put("loginToken", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_code")) {
                charsFlag = false;
                // In a failure response these two keys sit next to result = "F".
                loginResult.put("resultCode", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_msg")) {
                charsFlag = false;
                loginResult.put("resultMsg", sb.toString());
                sb.delete(0, sb.length());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            // The same gate as in the other handlers: only text inside a captured element reaches
            // the buffer.
            if(charsFlag) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Holds only the keys whose elements appeared in the response.
         */
        public HashMap<String, String> getLoginResult() {
            return loginResult;
        }
    }

    /**
     * Collects a single rating record from a get_rating_result response, or the failure fields
     * from a result element.
     */
    private class RatingInfoHandler extends DefaultHandler {

        /**
         * Flat map: result, rating, comment, checksum, resultCode and resultMsg, all as Strings.
         */
        private HashMap<String, String> ratingInfo = null;

        private StringBuffer sb = null;

        private boolean charsFlag = false;

        @Override
        public void startDocument() {
            ratingInfo = new HashMap<String, String>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            // Opening the success wrapper is enough to mark result "T"; its children fill in the
            // other keys.
            if(localName.equals("get_rating_result")) {
                ratingInfo.put("result", "T");
            } else if(localName.equals("rating")) {
                charsFlag = true;
            } else if(localName.equals("comment")) {
                charsFlag = true;
            } else if(localName.equals("checksum")) {
                charsFlag = true;
            } else if(localName.equals("result")) {
                ratingInfo.put("result", "F");
            } else if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("rating")) {
                charsFlag = false;
                // Values stay strings, so any numeric conversion of rating is left to the caller.
                ratingInfo.put("rating", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("comment")) {
                charsFlag = false;
                ratingInfo.put("comment", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("checksum")) {
                charsFlag = false;
                // The checksum is stored as text; nothing in this handler checks or compares it.
                ratingInfo.put("checksum", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_code")) {
                charsFlag = false;
                ratingInfo.put("resultCode", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_msg")) {
                charsFlag = false;
                ratingInfo.put("resultMsg", sb.toString());
                sb.delete(0, sb.length());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if(charsFlag) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Returns the map built during the last parse run on this handler.
         */
        public HashMap<String, String> getRatingInfo() {
            return ratingInfo;
        }
    }

    /**
     * Builds a list of comments from rating_comments. Each rating_comment becomes one map, and the
     * outer element's attributes go into the top-level map.
     */
    private class CommentListHandler extends DefaultHandler {

        /**
         * Top-level keys: result, contentId, cnt, resultCode, resultMsg and commentList.
         */
        private HashMap<String, Object> commentListInfo = null;

        /**
         * Created when rating_comments opens and put into the result only when it closes, so if
         * the document ends before that close, commentList is absent.
         */
        private ArrayList<HashMap<String, String>> commentList = null;
        /**
         * The comment being built now; the rating and comment end handlers write into it, so those
         * elements are expected only inside a rating_comment.
         */
        private HashMap<String, String> commentInfo = null;

        private StringBuffer sb = null;

        private boolean charsFlag = false;

        @Override
        public void startDocument() {
            commentListInfo = new HashMap<String, Object>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            if(localName.equals("rating_comments")) {
                commentListInfo.put("result", "T");
                // Attributes.getValue returns null for a missing attribute, so contentId or cnt
                // may map to null.
                commentListInfo.put("contentId",
                        attributes.getValue("content_id"));
                // cnt is kept as the attribute string and is never compared with the number of
                // comments collected.
                commentListInfo.put("cnt",
                        attributes.getValue("cnt"));
                commentList = new ArrayList<HashMap<String, String>>();
            } else if(localName.equals("rating_comment")) {
                // Each rating_comment gets a new map, so entries never share state.
                commentInfo = new HashMap<String, String>();
                // userId comes from the attribute, while rating and comment come from child
                // element text.
                commentInfo.put("userId",
                        attributes.getValue("user_id"));
            } else if(localName.equals("rating")) {
                charsFlag = true;
            } else if(localName.equals("comment")) {
                charsFlag = true;
            } else if(localName.equals("result")) {
                commentListInfo.put("result", "F");
            } else if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("rating_comments")) {
                // Example: three rating_comment children give a list of three maps, each with
                // userId, rating and comment.
                commentListInfo.put("commentList", commentList);
            } else if(localName.equals("rating_comment")) {
                // Added in document order; the field is then cleared so the next rating_comment
                // starts a new map and the stored one is not touched again.
                commentList.add(commentInfo);
                commentInfo = null;
            } else if(localName.equals("rating")) {
                charsFlag = false;
                commentInfo.put("rating", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("comment")) {
                charsFlag = false;
                commentInfo.put("comment", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_code")) {
                charsFlag = false;
                // The failure fields go into the top-level map, not into a comment entry.
                commentListInfo.put("resultCode", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_msg")) {
                charsFlag = false;
                commentListInfo.put("resultMsg", sb.toString());
                sb.delete(0, sb.length());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            if(charsFlag) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Returns the top-level map; commentList is reached through it.
         */
        public HashMap<String, Object> getCommentList() {
            return commentListInfo;
        }
    }

    /**
     * Reads the overall rating of a content item: a content_rating wrapper holding rating_count
     * and rating.
     */
    private class ContentRatingHandler extends DefaultHandler {

        /**
         * Flat map: result, ratingCount, rating, resultCode and resultMsg.
         */
        private HashMap<String, String> contentRating = null;

        private StringBuffer sb = null;

        private boolean charsFlag = false;

        @Override
        public void startDocument() {
            contentRating = new HashMap<String, String>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            if(localName.equals("content_rating")) {
                // Marks success when the wrapper opens, before its children are read.
                contentRating.put("result", "T");
            } else if(localName.equals("rating_count")) {
                charsFlag = true;
            } else if(localName.equals("rating")) {
                charsFlag = true;
            } else if(localName.equals("result")) {
                contentRating.put("result", "F");
            } else if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("rating_count")) {
                charsFlag = false;
                // Example: <rating_count>12</rating_count> gives ratingCount "12" as a String.
                contentRating.put("ratingCount", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("rating")) {
                charsFlag = false;
                contentRating.put("rating", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_code")) {
                charsFlag = false;
                contentRating.put("resultCode", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_msg")) {
                charsFlag = false;
                contentRating.put("resultMsg", sb.toString());
                sb.delete(0, sb.length());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if(charsFlag) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Returns the map filled during the parse.
         */
        public HashMap<String, String> getContentRating() {
            return contentRating;
        }
    }

    /**
     * Reads a banner list: one language value for the whole list and one map per banner element.
     */
    private class BannerHandler extends DefaultHandler {

        /**
         * Keys: result, language, bannerList, resultCode and resultMsg.
         */
        private HashMap<String, Object> bannerInfoList = null;

        /**
         * Created when banner_list opens and attached when it closes.
         */
        private ArrayList<HashMap<String, String>> bannerList = null;
        /**
         * The banner being built; comic_id and phone_img text goes into it, so those elements
         * belong inside a banner.
         */
        private HashMap<String, String> bannerInfo = null;

        private StringBuffer sb = null;

        private boolean charsFlag = false;

        @Override
        public void startDocument() {
            bannerInfoList = new HashMap<String, Object>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            if(localName.equals("banner_list")) {
                bannerInfoList.put("result", "T");
                bannerList = new ArrayList<HashMap<String, String>>();
            } else if(localName.equals("language")) {
                charsFlag = true;
            } else if(localName.equals("banner")) {
                bannerInfo = new HashMap<String, String>();
                // The banner id comes from an attribute, not from child text.
                bannerInfo.put("id", attributes.getValue("id"));
            } else if(localName.equals("comic_id")) {
                charsFlag = true;
            } else if(localName.equals("phone_img")) {
                charsFlag = true;
            } else if(localName.equals("result")) {
                bannerInfoList.put("result", "F");
            } else if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("banner_list")) {
                // The list is put into the map only at the close of banner_list; before that, the
                // key is absent.
                bannerInfoList.put("bannerList", bannerList);
            } else if(localName.equals("language")) {
                // language belongs to the list level, not to each banner, so it goes into the
                // top-level map.
                bannerInfoList.put("language", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("banner")) {
                // Banners keep their document order; the field is then cleared for the next
                // banner.
                bannerList.add(bannerInfo);
                bannerInfo = null;
            } else if(localName.equals("comic_id")) {
                charsFlag = false;
                // Example: <comic_id>7</comic_id> inside a banner gives that banner's map comicId
                // "7".
                bannerInfo.put("comicId", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("phone_img")) {
                charsFlag = false;
                bannerInfo.put("phoneImg", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_code")) {
                charsFlag = false;
                bannerInfoList.put("resultCode", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_msg")) {
                charsFlag = false;
                bannerInfoList.put("resultMsg", sb.toString());
                sb.delete(0, sb.length());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            if(charsFlag) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Returns the top-level map, with bannerList nested inside it.
         */
        public HashMap<String, Object> getBannerList() {
            return bannerInfoList;
        }
    }

    /**
     * Reads a story listing for one content: flat identifiers at the top level and a stories
     * element whose story children become maps.
     */
    private class StoryListHandler extends DefaultHandler {

        /**
         * Keys: result, language, comicId, contentId, unitNo, storyList, resultCode and resultMsg.
         */
        private HashMap<String, Object> storyInfoList = null;

        private ArrayList<HashMap<String, String>> storyList = null;
        private HashMap<String, String> storyInfo = null;

        private StringBuffer sb = null;

        private boolean charsFlag = false;

        @Override
        public void startDocument() {
            storyInfoList = new HashMap<String, Object>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            if(localName.equals("content_story")) {
                // Only marks success; the story list is created separately when stories opens.
                storyInfoList.put("result", "T");
            } else if(localName.equals("language")) {
                charsFlag = true;
            } else if(localName.equals("comic_id")) {
                charsFlag = true;
            } else if(localName.equals("content_id")) {
                charsFlag = true;
            } else if(localName.equals("unit_no")) {
                charsFlag = true;
            } else if(localName.equals("stories")) {
                // Created at stories rather than at content_story, so a response without a stories
                // element has no storyList key.
                storyList = new ArrayList<HashMap<String, String>>();
            } else if(localName.equals("story")) {
                storyInfo = new HashMap<String, String>();
                // The no attribute is stored as a String; it is not parsed or checked for order.
                storyInfo.put("no", attributes.getValue("no"));
            } else if(localName.equals("story_title")) {
                charsFlag = true;
            } else if(localName.equals("story_img")) {
                charsFlag = true;
            } else if(localName.equals("result")) {
                storyInfoList.put("result", "F");
            } else if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("language")) {
                storyInfoList.put("language", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("comic_id")) {
                charsFlag = false;
                storyInfoList.put("comicId", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("content_id")) {
                charsFlag = false;
                storyInfoList.put("contentId", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("unit_no")) {
                charsFlag = false;
                storyInfoList.put("unitNo", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("stories")) {
                // The list is attached when stories closes; stories already added are kept by
                // reference.
                storyInfoList.put("storyList", storyList);
            } else if(localName.equals("story")) {
                // Example: two story elements give a storyList of two maps, each with no,
                // storyTitle and storyImg.
                storyList.add(storyInfo);
                storyInfo = null;
            } else if(localName.equals("story_title")) {
                charsFlag = false;
                // Title text goes into the current story map, so story_title is expected inside
                // story.
                storyInfo.put("storyTitle", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("story_img")) {
                charsFlag = false;
                storyInfo.put("storyImg", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_code")) {
                charsFlag = false;
                storyInfoList.put("resultCode", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_msg")) {
                charsFlag = false;
                storyInfoList.put("resultMsg", sb.toString());
                sb.delete(0, sb.length());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            if(charsFlag) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Returns the top-level map; storyList is nested inside it.
         */
        public HashMap<String, Object> getStoryList() {
            return storyInfoList;
        }
    }

    /**
     * Reads service lists, each naming a set of content ids with an idx position. Ids are gathered
     * into a map keyed by idx and turned into an ordered array when their service_list closes.
     */
    private class ContentListInfoHandler extends DefaultHandler {

        /**
         * Keys: result, language, serviceList, resultCode and resultMsg.
         */
        private HashMap<String, Object> contentListInfo = null;

        /**
         * Each element is one service_list map with type, genre, order and contentId.
         */
        private ArrayList<HashMap<String, Object>> serviceList = null;

        /**
         * The service_list being built now; it is set to null after being added to the list.
         */
        private HashMap<String, Object> serviceContent = null;
        /**
         * Built from contentIdMap at the close of each service_list and cleared straight after, so
         * it lives only for that one step.
         */
        private String[] contentIds = null;
        /**
         * Content ids keyed by their idx attribute, so ids may arrive in any order.
         */
        private HashMap<Integer, String> contentIdMap = null;
        /**
         * The cnt attribute, floored at 0 so that a negative count gives an empty array instead of
         * a negative array size.
         */
        private int contentCount = 0;
        /**
         * idx of the content_id element now open; read at its start and checked at its end.
         */
        private int contentIndex = 0;

        private StringBuffer sb = null;

        private boolean charsFlag = false;

        @Override
        public void startDocument() {
            contentListInfo = new HashMap<String, Object>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            if(localName.equals("service_lists")) {
                contentListInfo.put("result", "T");
                // A new list for each service_lists element; it is attached and dropped when that
                // element closes.
                serviceList = new ArrayList<HashMap<String, Object>>();
            } else if(localName.equals("language")) {
                charsFlag = true;
            } else if(localName.equals("service_list")) {
                serviceContent = new HashMap<String, Object>();
                serviceContent.put("type", attributes.getValue("type"));
                // type, genre and order are kept as raw attribute strings, null when absent.
                serviceContent.put("genre", attributes.getValue("genre"));
                serviceContent.put("order", attributes.getValue("order"));
                // Example: cnt="-2" becomes 0; every content_id then fails the range check and the
                // array comes out empty.
                contentCount = Math.max(0, Util.toInt(attributes.getValue("cnt")));
                // A new map for each service_list, so ids from one list never mix into the next.
                contentIdMap = new HashMap<Integer, String>();
            } else if(localName.equals("content_id")) {
                // Read here because attributes can only be seen in startElement; endElement uses
                // the stored index.
                contentIndex = Util.toInt(attributes.getValue("idx"));
                charsFlag = true;
            } else if(localName.equals("result")) {
                contentListInfo.put("result", "F");
            } else if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("service_lists")) {
                contentListInfo.put("serviceList", serviceList);
                // The result map keeps the list; clearing the field only ends this handler's use
                // of it.
                serviceList = null;
            } else if(localName.equals("language")) {
                contentListInfo.put("language", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("service_list")) {
                // Builds the id array from the collected map in idx order, skipping gaps. Example:
                // cnt="3" with content_id idx 0 and 2 gives a map {0, 2} of size 2, so the array
                // has length 2 and holds [id0, id2]. Document order does not matter, only idx does.
                contentIds = new String[Math.min(contentCount, contentIdMap.size())];
                // Every stored key lies in [0, contentCount), so the map size never exceeds
                // contentCount. Walking i upward fills exactly as many slots as the array has, and
                // n ends equal to its length.
                for(int i = 0, n = 0; i < contentCount; i++) {
                    if(contentIdMap.containsKey(i)) contentIds[n++] = contentIdMap.get(i);
                }
                // Stored as a String[], while the other lists in this file are ArrayLists.
                serviceContent.put("contentId", contentIds);
                serviceList.add(serviceContent);
                // Resetting the per-list state makes the next service_list start with no ids and a
                // count of 0.
                contentIds = null;
                contentIdMap = null;
                contentCount = 0;
                serviceContent = null;
            } else if(localName.equals("content_id")) {
                charsFlag = false;
                // Only indices in [0, contentCount) are kept, so with cnt="2", idx 2 or idx -1 is
                // dropped. A repeated idx replaces the earlier id in the map.
                if(contentIndex >= 0 && contentIndex < contentCount) {
                    contentIdMap.put(contentIndex, sb.toString());
                }
                // The buffer is cleared even for rejected ids, so their text does not slip into
                // the next captured value.
                sb.delete(0, sb.length());
            } else if(localName.equals("result_code")) {
                charsFlag = false;
                contentListInfo.put("resultCode", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_msg")) {
                charsFlag = false;
                contentListInfo.put("resultMsg", sb.toString());
                sb.delete(0, sb.length());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            if(charsFlag) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Returns the top-level map; serviceList is nested inside it.
         */
        public HashMap<String, Object> getContentListInfo() {
            return contentListInfo;
        }
    }

    /**
     * Reads one full content record. Most child elements become flat string keys, and stories,
     * previews and content_rating build nested structures, with comments hanging off the rating
     * map.
     */
    private class ContentInfoHandler extends DefaultHandler {

        /**
         * The top-level map: flat strings plus storyList, previewList and ratingInfo.
         */
        private HashMap<String, Object> contentInfo = null;

        /**
         * storyList and previewList are created when their container opens and attached to
         * contentInfo when it closes.
         */
        private ArrayList<HashMap<String, String>> storyList = null;
        private HashMap<String, String> storyInfo = null;
        private ArrayList<HashMap<String, String>> previewList = null;
        private HashMap<String, String> previewInfo = null;
        /**
         * Holds rating and ratingCount strings plus commentList, and is itself stored under the
         * ratingInfo key of contentInfo.
         */
        private HashMap<String, Object> ratingInfo = null;
        /**
         * Comments collected inside content_rating; each map holds user and comment.
         */
        private ArrayList<HashMap<String, String>> commentList = null;
        private HashMap<String, String> commentInfo = null;

        private StringBuffer sb = null;

        private boolean charsFlag = false;

        @Override
        public void startDocument() {
            contentInfo = new HashMap<String, Object>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            if(localName.equals("content")) {
                // Marks success as soon as the content wrapper opens.
                contentInfo.put("result", "T");
            } else if(localName.equals("language")) {
                charsFlag = true;
            } else if(localName.equals("comic_id")) {
                charsFlag = true;
            } else if(localName.equals("content_id")) {
                charsFlag = true;
            } else if(localName.equals("unit_no")) {
                charsFlag = true;
            } else if(localName.equals("publish_date")) {
                charsFlag = true;
            } else if(localName.equals("price")) {
                charsFlag = true;
            } else if(localName.equals("view_type")) {
                charsFlag = true;
            } else if(localName.equals("target")) {
                charsFlag = true;
            } else if(localName.equals("content_nm")) {
                charsFlag = true;
            } else if(localName.equals("desc")) {
                charsFlag = true;
            } else if(localName.equals("synopsis")) {
                charsFlag = true;
            } else if(localName.equals("publisher")) {
                charsFlag = true;
            } else if(localName.equals("phone_thumb")) {
                charsFlag = true;
            } else if(localName.equals("banner_thumb")) {
                charsFlag = true;
            } else if(localName.equals("stories")) {
                // The list exists only if a stories element appears; without one, storyList is
                // never put into the result.
                storyList = new ArrayList<HashMap<String, String>>();
            } else if(localName.equals("story")) {
                storyInfo = new HashMap<String, String>();
                storyInfo.put("no", attributes.getValue("no"));
            } else if(localName.equals("story_title")) {
                charsFlag = true;
            } else if(localName.equals("story_img")) {
                charsFlag = true;
            } else if(localName.equals("previews")) {
                previewList = new ArrayList<HashMap<String, String>>();
            } else if(localName.equals("preview")) {
                previewInfo = new HashMap<String, String>();
                // The idx attribute is stored under the key index; type and target are stored as
                // given.
                previewInfo.put("index", attributes.getValue("idx"));
                previewInfo.put("type", attributes.getValue("type"));
                previewInfo.put("target", attributes.getValue("target"));
                // Unlike the list containers, preview carries text itself: its body becomes
                // previewPath when it closes.
                charsFlag = true;
            } else if(localName.equals("package_nm")) {
                charsFlag = true;
            } else if(localName.equals("android_title")) {
                charsFlag = true;
            } else if(localName.equals("content_rating")) {
                // Opened before rating_count, rating and comments, whose end handlers write into
                // this map.
                ratingInfo = new HashMap<String, Object>();
            } else if(localName.equals("rating_count")) {
                charsFlag = true;
            } else if(localName.equals("rating")) {
                charsFlag = true;
            } else if(localName.equals("comments")) {
                commentList = new ArrayList<HashMap<String, String>>();
            } else if(localName.equals("comment")) {
                // The user attribute is stored first; the element's text is added as comment when
                // it closes.
                commentInfo = new HashMap<String, String>();
                // The attribute is user here, while the comment list handler reads user_id.
                commentInfo.put("user", attributes.getValue("user"));
                charsFlag = true;
            } else if(localName.equals("update_date")) {
                charsFlag = true;
            } else if(localName.equals("download_cnt")) {
                charsFlag = true;
            } else if(localName.equals("result")) {
                contentInfo.put("result", "F");
            } else if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("language")) {
                // Every flat field follows this pattern: store the buffer under a camelCase key,
                // stop capture and empty the buffer.
                contentInfo.put("language", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("comic_id")) {
                contentInfo.put("comicId", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("content_id")) {
                contentInfo.put("contentId", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("unit_no")) {
                contentInfo.put("unitNo", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("publish_date")) {
                contentInfo.put("publishDate", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("price")) {
                contentInfo.put("price", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("view_type")) {
                contentInfo.put("viewType", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("target")) {
                // This is the target element's text; a preview's target attribute is kept
                // separately inside its preview map.
                contentInfo.put("target", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("content_nm")) {
                contentInfo.put("contentNm", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("desc")) {
                contentInfo.put("desc", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("synopsis")) {
                contentInfo.put("synopsis", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("publisher")) {
                contentInfo.put("publisher", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("phone_thumb")) {
                contentInfo.put("phoneThumb", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("banner_thumb")) {
                contentInfo.put("bannerThumb", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("stories")) {
                // Attached when stories closes; the story maps were added to the list as each
                // story ended.
                contentInfo.put("storyList", storyList);
            } else if(localName.equals("story")) {
                storyList.add(storyInfo);
                storyInfo = null;
            } else if(localName.equals("story_title")) {
                // Title text goes into the open story map, so story_title is expected inside
                // story.
                storyInfo.put("storyTitle", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("story_img")) {
                storyInfo.put("storyImg", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("previews")) {
                contentInfo.put("previewList", previewList);
            } else if(localName.equals("preview")) {
                // The preview path is taken from the buffer before the map is added, so the stored
                // entry is complete.
                previewInfo.put("previewPath", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
                previewList.add(previewInfo);
                previewInfo = null;
            } else if(localName.equals("package_nm")) {
                contentInfo.put("packageNm", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("android_title")) {
                // android_title is stored under displayNm, not under a key based on the tag name.
                contentInfo.put("displayNm", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("content_rating")) {
                // Put into contentInfo when content_rating closes; by then its rating, ratingCount
                // and commentList are already set.
                contentInfo.put("ratingInfo", ratingInfo);
            } else if(localName.equals("rating_count")) {
                ratingInfo.put("ratingCount", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("rating")) {
                // Goes into the rating map, not into contentInfo, so callers read it through
                // ratingInfo.
                ratingInfo.put("rating", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("comments")) {
                // Comments belong to the rating map, so callers reach them through ratingInfo and
                // then commentList.
                ratingInfo.put("commentList", commentList);
            } else if(localName.equals("comment")) {
                // The comment text is stored before the map is added to the list, then the field
                // is cleared for the next comment.
                commentInfo.put("comment", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
                commentList.add(commentInfo);
                commentInfo = null;
            } else if(localName.equals("update_date")) {
                contentInfo.put("updateDate", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("download_cnt")) {
                // Stored as text; conversion of the count to a number is left to callers.
                contentInfo.put("downloadCnt", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("result_code")) {
                charsFlag = false;
                contentInfo.put("resultCode", sb.toString());
                sb.delete(0, sb.length());
            } else if(localName.equals("result_msg")) {
                charsFlag = false;
                contentInfo.put("resultMsg", sb.toString());
                sb.delete(0, sb.length());
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            if(charsFlag) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Returns the top-level map with all nested structures reachable from it.
         */
        public HashMap<String, Object> getContentsInfo() {
            return contentInfo;
        }
    }

    /**
     * Reads a comic record with its authors and, when asked to, the full list of its contents.
     * contentFlag switches the handling of tag names shared by both levels, such as language and
     * comic_id, between the comic map and the current content map.
     */
    private class ComicInfoHandler extends DefaultHandler {

        /**
         * Top-level keys: result, language, comicId, genre, comicNm, storyAuthInfo,
         * pictureAuthInfo, comicRate, contentList, resultCode and resultMsg.
         */
        private HashMap<String, Object> comicInfo = null;

        /**
         * Each author map holds authorNm from the attribute plus profile and majorComics from
         * child text.
         */
        private HashMap<String, String> storyAuthInfo = null;
        private HashMap<String, String> pictureAuthInfo = null;

        /**
         * One map per content element, shaped like the record built by the content info handler.
         */
        private ArrayList<HashMap<String, Object>> contentList = null;

        /**
         * The fields from here to commentInfo are the content being built and its nested parts;
         * they are used only while contentFlag is true.
         */
        private HashMap<String, Object> contentInfo = null;
        private ArrayList<HashMap<String, String>> storyList = null;
        private HashMap<String, String> storyInfo = null;
        private ArrayList<HashMap<String, String>> previewList = null;
        private HashMap<String, String> previewInfo = null;
        private HashMap<String, Object> ratingInfo = null;
        private ArrayList<HashMap<String, String>> commentList = null;
        private HashMap<String, String> commentInfo = null;

        private StringBuffer sb = null;

        /**
         * Nonzero turns on collection of the contents section; zero keeps contentFlag false for
         * the whole parse.
         */
        private int contentInclude = 0;

        private boolean charsFlag = false;
        /**
         * True between contents opening and closing when contentInclude is nonzero. It sends
         * shared tag names to the current content map instead of the comic map.
         */
        private boolean contentFlag = false;
        /**
         * This flag and the next mark which author element is open, so profile and major_comics
         * text goes to the right author map.
         */
        private boolean storyAuthorFlag = false;
        private boolean pictureAuthorFlag = false;

        /**
         * contentInclude is fixed for the handler's lifetime and read on each contents and shared
         * tag event.
         */
        public ComicInfoHandler(int contentInclude) {

            this.contentInclude = contentInclude;
        }

        @Override
        public void startDocument() {
            comicInfo = new HashMap<String, Object>();
            sb = new StringBuffer();
        }

        @Override
        public void endDocument() {

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            if(localName.equals("comic")) {
                // Marks success when the comic wrapper opens.
                comicInfo.put("result", "T");
            } else if(localName.equals("language")) {

                // Inside contents, language text is captured only when contents are being
                // collected; outside contents it is always captured.
                if(contentFlag) {
                    if(contentInclude != 0) {
                        charsFlag = true;
                    }
                } else {
                    charsFlag = true;
                }
            } else if(localName.equals("comic_id")) {

                if(contentFlag) {
                    if(contentInclude != 0) {
                        charsFlag = true;
                    }
                } else {
                    charsFlag = true;
                }
            } else if(localName.equals("genre")) {
                charsFlag = true;
            } else if(localName.equals("comic_nm")) {
                charsFlag = true;
            } else if(localName.equals("story_author")) {
                // The flag routes the profile and major_comics children; it is cleared when
                // story_author closes.
                storyAuthorFlag = true;
                storyAuthInfo = new HashMap<String, String>();
                storyAuthInfo.put("authorNm",
                        attributes.getValue("author_nm"));
            } else if(localName.equals("pic_author")) {
                pictureAuthorFlag = true;
                pictureAuthInfo = new HashMap<String, String>();
                pictureAuthInfo.put("authorNm",
                        attributes.getValue("author_nm"));
            } else if(localName.equals("profile")) {
                // profile text is always captured; endElement decides where it goes from the
                // author flags.
                charsFlag = true;
            } else if(localName.equals("major_comics")) {
                charsFlag = true;
            } else if(localName.equals("comic_rate")) {
                charsFlag = true;
            } else if(localName.equals("contents")) {
                // With contentInclude zero, neither the flag nor the list is set up, so
                // contentList never appears in the result.
                if(contentInclude != 0) {
                    contentFlag = true;
                    contentList =
                            new ArrayList<HashMap<String, Object>>();
                }
            } else if(contentFlag && localName.equals("content")) {
                // Every content child below matches only while contentFlag is true; otherwise
                // those names fall through to the result checks and are ignored.
                contentInfo = new HashMap<String, Object>();
            } else if(contentFlag && localName.equals("content_id")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("unit_no")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("publish_date")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("price")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("view_type")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("target")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("content_nm")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("desc")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("synopsis")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("publisher")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("phone_thumb")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("banner_thumb")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("stories")) {
                storyList = new ArrayList<HashMap<String, String>>();
            } else if(contentFlag && localName.equals("story")) {
                storyInfo = new HashMap<String, String>();
                storyInfo.put("no", attributes.getValue("no"));
            } else if(contentFlag && localName.equals("story_title")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("story_img")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("previews")) {
                previewList = new ArrayList<HashMap<String, String>>();
            } else if(contentFlag && localName.equals("preview")) {
                previewInfo = new HashMap<String, String>();
                previewInfo.put("index", attributes.getValue("idx"));
                previewInfo.put("type", attributes.getValue("type"));
                previewInfo.put("target", attributes.getValue("target"));
                // A preview's body text becomes previewPath, as in the content info handler.
                charsFlag = true;
            } else if(contentFlag && localName.equals("package_nm")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("android_title")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("content_rating")) {
                ratingInfo = new HashMap<String, Object>();
            } else if(contentFlag && localName.equals("rating_count")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("rating")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("comments")) {
                commentList = new ArrayList<HashMap<String, String>>();
            } else if(contentFlag && localName.equals("comment")) {
                commentInfo = new HashMap<String, String>();
                commentInfo.put("user", attributes.getValue("user"));
                // The user attribute is stored now; the comment text is added when the element
                // closes.
                charsFlag = true;
            } else if(contentFlag && localName.equals("update_date")) {
                charsFlag = true;
            } else if(contentFlag && localName.equals("download_cnt")) {
                charsFlag = true;
            } else if(localName.equals("result")) {
                // Checked after all content branches; no content child is named result, so this
                // order does not change which branch runs.
                comicInfo.put("result", "F");
            } else if(localName.equals("result_code")) {
                charsFlag = true;
            } else if(localName.equals("result_msg")) {
                charsFlag = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if(localName.equals("language")) {

                if(contentFlag) {
                    // The same tag feeds two destinations: the current content map while contents
                    // are collected, the comic map otherwise.
                    contentInfo.put("language", sb.toString());
                } else {
                    comicInfo.put("language", sb.toString());
                }
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("comic_id")) {

                if(contentFlag) {
                    contentInfo.put("comicId", sb.toString());
                } else {
                    comicInfo.put("comicId", sb.toString());
                }
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("genre")) {
                comicInfo.put("genre", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("comic_nm")) {
                comicInfo.put("comicNm", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("story_author")) {
                // Stored when the element closes and the field reset, so a second story_author
                // replaces the first under storyAuthInfo.
                comicInfo.put("storyAuthInfo", storyAuthInfo);
                storyAuthInfo = null;
                storyAuthorFlag = false;
            } else if(localName.equals("pic_author")) {
                // Works the same way for the picture author, under pictureAuthInfo.
                comicInfo.put("pictureAuthInfo", pictureAuthInfo);
                pictureAuthInfo = null;
                pictureAuthorFlag = false;
            } else if(localName.equals("profile")) {

                // If neither author element is open, the profile text is captured but dropped
                // here.
                if(storyAuthorFlag) {
                    storyAuthInfo.put("profile", sb.toString());
                } else if(pictureAuthorFlag) {
                    pictureAuthInfo.put("profile", sb.toString());
                }
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("major_comics")) {

                // As with profile, the open author decides the target map; the story author is
                // checked first.
                if(storyAuthorFlag) {
                    storyAuthInfo.put("majorComics", sb.toString());
                } else if(pictureAuthorFlag) {
                    pictureAuthInfo.put("majorComics", sb.toString());
                }
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(localName.equals("comic_rate")) {
                comicInfo.put("comicRate", sb.toString());
                charsFlag = false;
                sb.delete(0, sb.length());
            } else if(contentFlag && localName.equals("contents")) {
                // Attached only when contents were collected; clearing contentFlag sends later
                // shared tags back to the comic map.
                comicInfo.put("contentList", contentList);
                contentFlag = false;
            } else if(contentFlag && localName.equals("content")) {
                // Contents keep their document order; the field is then cleared for the next
                // content.
                contentList.add(contentInfo);
                contentInfo = null;
            } else if(localName.equals("content_id")) {
                // The contentFlag test sits inside the branch, so a content_id met while not
                // collecting is matched here and nothing is stored.
                if(contentFlag) {
                    contentInfo.put("contentId", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("unit_no")) {
                if(contentFlag) {
                    contentInfo.put("unitNo", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("publish_date")) {
                if(contentFlag) {
                    contentInfo.put("publishDate", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("price")) {
                if(contentFlag) {
                    contentInfo.put("price", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("view_type")) {
                if(contentFlag) {
                    contentInfo.put("viewType", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("target")) {
                if(contentFlag) {
                    contentInfo.put("target", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("content_nm")) {
                if(contentFlag) {
                    contentInfo.put("contentNm", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("desc")) {
                if(contentFlag) {
                    contentInfo.put("desc", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("synopsis")) {
                if(contentFlag) {
                    contentInfo.put("synopsis", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("publisher")) {
                if(contentFlag) {
                    contentInfo.put("publisher", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("phone_thumb")) {
                if(contentFlag) {
                    contentInfo.put("phoneThumb", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("banner_thumb")) {
                if(contentFlag) {
                    contentInfo.put("bannerThumb", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("stories")) {
                if(contentFlag) {
                    // As in the content info handler, each nested list is attached to the current
                    // content when its container closes.
                    contentInfo.put("storyList", storyList);
                }
            } else if(localName.equals("story")) {
                if(contentFlag) {
                    storyList.add(storyInfo);
                    storyInfo = null;
                }
            } else if(localName.equals("story_title")) {
                if(contentFlag) {
                    storyInfo.put("storyTitle", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("story_img")) {
                if(contentFlag) {
                    storyInfo.put("storyImg", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("previews")) {
                if(contentFlag) {
                    contentInfo.put("previewList", previewList);
                }
            } else if(localName.equals("preview")) {
                if(contentFlag) {
                    previewInfo.put("previewPath", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                    previewList.add(previewInfo);
                    previewInfo = null;
                }
            } else if(localName.equals("package_nm")) {
                if(contentFlag) {
                    contentInfo.put("packageNm", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("android_title")) {
                if(contentFlag) {
                    // android_title again maps to the key displayNm.
                    contentInfo.put("displayNm", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("content_rating")) {
                if(contentFlag) {
                    contentInfo.put("ratingInfo", ratingInfo);
                }
            } else if(localName.equals("rating_count")) {
                if(contentFlag) {
                    ratingInfo.put("ratingCount", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("rating")) {
                if(contentFlag) {
                    ratingInfo.put("rating", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("comments")) {
                if(contentFlag) {
                    // Comments attach to the rating map of the current content, not to the comic
                    // map.
                    ratingInfo.put("commentList", commentList);
                }
            } else if(localName.equals("comment")) {
                if(contentFlag) {
                    commentInfo.put("comment", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                    commentList.add(commentInfo);
                    commentInfo = null;
                }
            } else if(localName.equals("update_date")) {
                if(contentFlag) {
                    contentInfo.put("updateDate", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("download_cnt")) {
                if(contentFlag) {
                    contentInfo.put("downloadCnt", sb.toString());
                    charsFlag = false;
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("result_code")) {
                // The store happens only after the start tag of result_code has turned on capture.
                if(charsFlag) {
                    charsFlag = false;
                    comicInfo.put("resultCode", sb.toString());
                    sb.delete(0, sb.length());
                }
            } else if(localName.equals("result_msg")) {
                // The same check as for result_code keeps stray text out of resultMsg.
                if(charsFlag) {
                    charsFlag = false;
                    comicInfo.put("resultMsg", sb.toString());
                    sb.delete(0, sb.length());
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            if(charsFlag) {
                sb.append(ch, start, length);
            }
        }

        /**
         * Returns the comic map; authors and contents are nested inside it.
         */
        public HashMap<String, Object> getComicInfo() {
            return comicInfo;
        }
    }
}
