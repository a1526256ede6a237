/*
 * Row for one tweet: its index, author name, screen name, post date, text and thumbnail URL. All
 * strings are stored as given and fixed after construction.
 */
package com.gallarex.awhmcs2.models.cells;

public class TwitterCell extends TableCell {

    
    private String _name = "";
    private String _screenName = "";
    private String _postDate = "";
    private String _tweet = "";
    private String _thumbURL = "";
    private int _index = -1;
    
    /**
     * The index comes first, before the five strings. The post date is kept as a string and is not
     * parsed here, unlike the dates in the to-do models.
     */
    public TwitterCell(int index, String name, String screenName, String postDate, String tweet, String thumbURL) {
        _index = index;
        _name = name;
        _screenName = screenName;
        _postDate = postDate;
        _tweet = tweet;
        _thumbURL = thumbURL;
    }
    
    public String getName() {
        return _name;
    }
    public String getScreenName() {
        return _screenName;
    }
    public String getPostDate() {
        return _postDate;
    }
    public String getTweet() {
        return _tweet;
    }
    public String getThumbURL() {
        return _thumbURL;
    }
    public int getIndex() {
        return _index;
    }

}
