/*
 * Contract for parsers that turn a feed into a list of GameInfo.
 */
package com.vellavex.gamemanager;

import com.vellavex.lobby.GameInfo;

import java.util.ArrayList;

public interface FeedParser {
	
    ArrayList<GameInfo> parse();
    
}
