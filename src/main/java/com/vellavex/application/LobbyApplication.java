/*
 * Holds static state shared across the lobby process; the login status is reset to NO_LOGIN when
 * the application is created and when onTerminate runs.
 */
package com.vellavex.application;

import android.app.Application;

public class LobbyApplication extends Application
{
	public static boolean needWecomeMessage;
	public static int cur_selected;
	public static LoginMode loginStatus;
	
	static String LOCAL_PATH_PREFIX = "/data/data/";
	public LobbyApplication()
	{
		super();
	}
	
    @Override
    public void onCreate()
    {        
    	super.onCreate();
    	loginStatus = LoginMode.NO_LOGIN;    
    }
    
    @Override
    public void onTerminate()
    {		
		super.onTerminate();
    	loginStatus = LoginMode.NO_LOGIN;
    }	

	/**
	 * Gives each mode a fixed int in val; getInt reverses the mapping and returns null for any
	 * value other than 0, 1 or 2.
	 */
	public enum LoginMode 
	{
		NO_LOGIN(0), LOGIN_AS_PLAYER(1), LOGIN_AS_GUEST(2); 
		public final int val;     
		private LoginMode(int value)
		{
			val=value;
		}
		    public static LoginMode getInt(int value)
		    {
		      switch(value)
		      {
		        case 0:
		          return NO_LOGIN;
		        case 1:
		          return LOGIN_AS_PLAYER;
		        case 2:
			          return LOGIN_AS_GUEST;
		        default: 
		          return null;
		      }
		    }
	}	
}
