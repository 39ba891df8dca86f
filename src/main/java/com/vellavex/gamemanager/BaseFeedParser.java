/*
 * Base class for feed parsers. It holds the XML tag names that subclasses look for, and it opens a
 * stream to one feed URL fixed at construction.
 */
package com.vellavex.gamemanager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseFeedParser implements FeedParser  {

    // names of the XML tags
    static final String GAME = "game";
    static final String GAME_APK_URL = "game_apk_url";
    static final String GAME_ICON_URL = "game_icon_url";
    static final String GAME_PACKET_NAME = "game_packet_name";
    static final String GAME_VER = "game_ver";
    static final String GAME_ICON_VER = "game_icon_ver";
    static final String GAME_ID = "game_id";
    static final String GAME_CLIENT_ID = "game_client_id";
    static final String BACK = "background";
    static final String MESSAGE = "welcome_message";
    static final String BACK_HASH = "back_hash";
    private final URL feedUrl;

    /**
     * A malformed URL is rethrown as an unchecked exception, so a bad address fails when the
     * parser is built rather than when it is read.
     */
    protected BaseFeedParser(String feedUrl){
        try {
            this.feedUrl = new URL(feedUrl);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens a new connection on each call, so the caller must close the returned stream; IO errors
     * propagate unchanged.
     */
    protected InputStream getInputStream() throws IOException {
        try {
            return feedUrl.openConnection().getInputStream();
	   } catch (IOException e) {
			throw  e;
   		}
    }
}
