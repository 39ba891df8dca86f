/*
 * Builds the lobby's game list. A configuration of games, a background bitmap and a welcome
 * message is loaded either synchronously with loadConfig or on an AsyncTask with loadConfigJSON,
 * which notifies the ConfigInterface when done. loadLobbyGames then matches each configured game
 * against the installed packages to set its state and compose its icon. Icons and the background
 * are read through IOOperation from a local file named after the last URL segment when one exists,
 * and downloaded otherwise. The gallery reads all_games through getGameIconsByStorageState, which
 * assigns each game's gallery_id, and the later lookups by id and storage state depend on those
 * ids.
 */
package com.vellavex.gamemanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.fenterix.gameprotocol.GameProtocolDispatcher;
import com.vellavex.application.NobelGamingConst;
import com.vellavex.lobby.GameInfo;
import com.vellavex.lobby.IOOperation;
import com.vellavex.lobby.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GamesManager {
   
	private final int  MAX_MARKET_GAMES_SEARCH=5;
    private String Id;
    /**
     * Games shown in the lobby, rebuilt by loadLobbyGames; the lookup methods rely on the
     * gallery_id values that getGameIconsByStorageState sets.
     */
    public ArrayList<GameInfo> all_games;
    private Bitmap mBackBitmap;

    private IOOperation mIOStuff;

    private LobbyJsonParser conf;
    private String mCasinomessage;
    /**
     * Package name set by callers and consumed once by searchMarkForDownloadPackage, which resets
     * it to null.
     */
    private String markForDownloadPackage;

	public static String LOBBY_PACKAGE = "com.vellavex.lobby";
	/**
	 * Configured games from the last successful config load; it starts empty, so loadLobbyGames
	 * yields no games before a load.
	 */
	private ArrayList<GameInfo> mGamesConf;
    private Context mContext;

    /**
     * Called from ConfigureTask.onPostExecute on success, so setConfigInterface must be called
     * before loadConfigJSON.
     */
    private  ConfigInterface  configListener=null;

    public enum GameState{
    	READY_PLAY,
    	DOWNLOAD_PLAY,
    	UPDATE_PLAY
    };
    
	public enum GameStorageState {
		INSTALLED,ON_MARKET,REMOVED
	}
	
    public interface ConfigInterface{
    	public void onConfigReady();
    }

	public GamesManager(Context c){
		mContext=c;
		all_games=new ArrayList<GameInfo>();
		markForDownloadPackage=null;
        // This static field is overwritten with the host app's package name, so its initializer
        // value holds only until the first GamesManager is built.
        LOBBY_PACKAGE=mContext.getPackageName();
        mIOStuff=new IOOperation();
        mGamesConf=new ArrayList<GameInfo>();
	}
	
    public Bitmap getBackgroundBitmap(){
    	return mBackBitmap;
    }
    public String getWelcomeMessage(){
    	return mCasinomessage;
    }   
    
    /**
     * Runs synchronously on the calling thread and does network I/O when the background is not
     * cached. If getGamesConf() returns null, the games, background and message are left unchanged.
     */
    public void loadConfig(GameProtocolDispatcher gpd,String client_id){
    	LobbyResurceParser conf=new LobbyResurceParser(mContext,gpd,client_id);
   	 	ArrayList<GameInfo> games;
   	 	if ((games=conf.getGamesConf()) != null){
   	 	mGamesConf=games;
   	  	// The cache file name is the URL's last path segment; for example, a URL ending in
   	  	// back/lobby.png gives lobby.png.
   	  	String[] fields=conf.getBackUrl().split("\\/");
		String iconFile=fields[fields.length-1];
			if (mIOStuff.isFileExist(iconFile)==true){
		      	Pair<Bitmap,String> pb=mIOStuff.LoadIconFromSD(iconFile);
		      	// A cached background is reused only when its stored hash matches the config hash,
		      	// ignoring case; otherwise it is fetched again.
		      	if (pb.second.equalsIgnoreCase(conf.getBackHash())==true)
		      		mBackBitmap=pb.first;
		      	else{
		      		Log.d("GAMES_MANAGER","DownLoad BackGround ... ");
     	      	mBackBitmap=mIOStuff.LoadIconFromUrl(conf.getBackUrl(),iconFile);
		      	}
		     
		   }
			else{
	    		//download from net
				mBackBitmap=mIOStuff.LoadIconFromUrl(conf.getBackUrl(),iconFile);
	    	}
   	 	
   	  	mCasinomessage=conf.getMessage();
	   }
    }
    /**
     * Returns at once: parsing and the background load run on ConfigureTask, and the games and
     * message are available only after onConfigReady fires. Because the task shows a dialog and
     * AsyncTask must be started there, call this on the UI thread.
     */
    public void loadConfigJSON(GameProtocolDispatcher gpd, String client_id){
    	conf=new LobbyJsonParser(mContext,gpd,client_id);
    	try{
    		new ConfigureTask().execute(true);
    	}catch(Exception e){e.printStackTrace();}
	}
    
    /**
     * The context must implement ConfigInterface, or the cast throws ClassCastException.
     */
    public void setConfigInterface(Context c){
    	configListener=(ConfigInterface)c;
    }
    public void setAndroidId(String s){
    	Id=s;
    }
    
    public String getMarkForDownloadPackage(){
    	return markForDownloadPackage;
    }
    
    public void setMarkForDownloadPackage(String mdPackage){
        markForDownloadPackage=mdPackage;
    }
    
	public IOOperation getIOStuff(){
		return mIOStuff;
	}
	
    /**
     * Each configured game is matched to an installed app by package name. An absent app gives
     * DOWNLOAD_PLAY, a versionCode differing in either direction gives UPDATE_PLAY, and an equal
     * one gives READY_PLAY. Games whose icon could not be loaded are left out.
     */
    public void loadLobbyGames(){
    	
    	all_games.clear();
    	
        for (GameInfo obj:mGamesConf){
  	  	
      	GameInfo gi=getInstalledGame(obj.getPackageName());
      	if (gi!=null){//the game installed
      		// An installed game takes its display name from the app label.
      		obj.mGameName=gi.mGameName;
      		if (gi.getVersion()!=obj.getVersion())
      			obj.setGameStatus(GameState.UPDATE_PLAY);
      		else
      			obj.setGameStatus(GameState.READY_PLAY);
      	}
      	else{//the game not installed
      		obj.setGameStatus(GameState.DOWNLOAD_PLAY);
      	}
      	
	  	String[] fields=obj.getIconUrl().split("\\/");
		String iconFile=fields[fields.length-1];
      	  	
	    Log.d("GAMES_MANAGER"," Game icon: "+iconFile+"Icon URL: "+obj.getIconUrl());
      	if (mIOStuff.isFileExist(iconFile)==true){
      		Pair<Bitmap,String> pb=mIOStuff.LoadIconFromSD(iconFile);
      	    // The status is set above before the icon because setIconBitmap picks the overlay from
      	    // it.
      	    setIconBitmap(pb.first,obj);
      	}
      	else{//download icon from net
      		setIconBitmap(mIOStuff.LoadIconFromUrl(obj.getIconUrl(),iconFile),obj);
      	}
      	// isGameExists also copies obj into any entry with the same package, so a repeated package
      	// updates that entry instead of adding a second one.
      	if (obj.getIconBitmap()!=null && !isGameExists(obj))
      	  all_games.add(obj);
  	  	}
    }
    /**
     * Assigns the icon only after the game status is set, because the status decides the overlay.
     * A failed download (b null) leaves the game without a new icon.
     */
    private void setIconBitmap(Bitmap b,GameInfo gi){
       if (b==null) return;
       Bitmap StatusBmp=null,ComposedBmp;
       
       // The copy is 2 pixels larger in each direction, while the overlay is drawn into the
       // original size; for example, a 64x64 icon becomes 66x66 and the status image is stretched
       // over 0..64.
       ComposedBmp=Bitmap.createScaledBitmap(b,b.getWidth()+2,b.getHeight()+2,false);
       Canvas c=new Canvas(ComposedBmp);
       
       
       
       // READY_PLAY gets no overlay, and the update and download states each use their own
       // drawable.
       if (gi.getGameStatus()==GameState.READY_PLAY)
       	StatusBmp=null;
       else if (gi.getGameStatus()==GameState.UPDATE_PLAY)
    	   StatusBmp=BitmapFactory.decodeResource(mContext.getResources(),R.drawable.gallery_update);
       else if (gi.getGameStatus()==GameState.DOWNLOAD_PLAY)
    	   StatusBmp=BitmapFactory.decodeResource(mContext.getResources(),R.drawable.gallery_download);
       if (StatusBmp!=null){
    	   c.drawBitmap(StatusBmp, new Rect(0,0,StatusBmp.getWidth(),StatusBmp.getHeight()), 
    			   new RectF(0,0,b.getWidth(),b.getHeight()), null);
           
    	   
       }
       gi.setIconBitmap(ComposedBmp);
    }
    //***** retrieve game information by package name
    public GameInfo getInstalledGame(String package_name){
    	// Returns null when the package is not installed; otherwise the result carries only the
    	// label, package name and versionCode, with no icon.
    	GameInfo ret=null;
    	
	    PackageInfo pi=getPackageInfo(package_name);
	    if (pi!=null){
	       	ret=new GameInfo(mContext);	       	
			ApplicationInfo appInfo=pi.applicationInfo;
			ret.mGameName=mContext.getPackageManager().getApplicationLabel(appInfo).toString();
			ret.mGamePackageName=pi.packageName;
			ret.mGameVer=pi.versionCode;
	    }
  	  	
    	return ret;
    }
    
    /**
     * Scans every installed package in turn and returns the first exact name match, or null.
     */
    public PackageInfo getPackageInfo(String package_name){
    	PackageInfo ret=null;
    	List<PackageInfo> pinfo_list=mContext.getPackageManager()
	      		.getInstalledPackages(0);
	      for(PackageInfo pinfo:pinfo_list){
	    	  if (pinfo.packageName.equals(package_name)){
	    		  ret=pinfo;
	    		  break;
	    	  }
	      }
    	return ret;
    }
    
    /**
     * True when pName starts with any entry of PACKAGE_PREFIXS; an empty prefix array gives false.
     */
    private boolean checkGamePackagePrefix(String pName){
    	boolean ret=false;
    	for (int i=0;i<NobelGamingConst.GamesLoader.PACKAGE_PREFIXS.length;i++){
    		if (pName.startsWith(NobelGamingConst.GamesLoader.PACKAGE_PREFIXS[i])){
    			ret=true;
    			break;
    		}
    	}
    	return ret;
    }

    /**
     * Besides collecting names in all_games order, logs each game's details.
     */
    public ArrayList<String> getAllGameNames(){
		ArrayList<String> names=new ArrayList<String>();

		for (GameInfo gobj:all_games){
			names.add(gobj.getName());
			gobj.printGameInfo();
		}
		
		return names;
	}
    /**
     * Appends to the caller's list instead of replacing it, and sets each added game's gallery_id
     * to its index in that list. The returned count includes entries that were already there; for
     * example, with 2 icons present, the first match gets gallery_id 2, and adding 3 returns 5.
     */
    public int getGameIconsByStorageState(ArrayList<Bitmap> icons,GameStorageState store_state){

        for (GameInfo gobj:all_games)
        {	 if (gobj.getStorageState()==store_state){
        		if(gobj.getIconBitmap()!=null){
			  					icons.add(gobj.getIconBitmap());
			  					gobj.gallery_id=icons.size()-1;
        		}
			  	}			 
        	}	 
        	   
		return icons.size(); 
    }
    //***** check if game already exists by game package name 
	public boolean isGameExists(GameInfo game){
		boolean ret=false;
		
		 for (GameInfo gobj:all_games){
				if (game.getPackageName().equals(gobj.getPackageName())){
		//***************** replace the game information in array ********************
					gobj.copyGameInfo(game);
					ret=true;
					break;
				}				
		}
		
		return ret;
	}

	/**
	 * Returns "No Des" when no game has that id and state, and "NO Description" when the match has
	 * a null or empty description.
	 */
	public String getGameDescription(int g_id,GameStorageState store_state){
		String ret="No Des"; 
		
		for (GameInfo gobj:all_games){
			if (gobj.gallery_id==g_id && gobj.storage_state==store_state){
				ret=gobj.getDescription();
				 if (ret==null || ret.isEmpty())
					 ret="NO Description";
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null when no game matches both the id and the storage state.
	 */
	public GameInfo getGameInfo(int g_id,GameStorageState store_state){
		GameInfo ret=null; 
		
		for (GameInfo gobj:all_games){
			if (gobj.gallery_id==g_id && gobj.storage_state==store_state){
				ret=gobj;
				 
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * A null state counts every game.
	 */
	public int getGamesNumberByStorageState(GameStorageState store_state){
		int count=0;
		if (store_state==null)
			count=all_games.size();
		else
			for (GameInfo gobj:all_games){
				if (gobj.storage_state==store_state)
					count++;
			}
			
		return count;
	}
	
	/**
	 * Returns the gallery_id of the installed game whose package was marked, or 0 if none matches.
	 * The mark is cleared whenever it was set, so a second call returns 0.
	 */
	public int searchMarkForDownloadPackage(){
		int ret=0;
        
		if (markForDownloadPackage!=null){
            for (GameInfo gobj:all_games){
				if (gobj.mGamePackageName.equals(markForDownloadPackage) && 
				  gobj.storage_state==GamesManager.GameStorageState.INSTALLED){
					ret=gobj.gallery_id;  				
	                
					break;
				}
			}
		  markForDownloadPackage=null;	
		}
		return ret;
		
	}
	
	public void clear(){
       all_games.clear();
	}
	
	public void printGamesConf(){
		for (GameInfo obj:mGamesConf){
		  	  Log.d("GAMES_MANAGER","gameid = "+obj.mGameId);
		  	  Log.d("GAMES_MANAGER","game_client_id = "+obj.mGameClientId);
		  	  Log.d("GAMES_MANAGER","game_packet_name = "+obj.mGamePackageName);
		  	  Log.d("GAMES_MANAGER","game_ver = "+obj.mGameVer);
		  	  Log.d("GAMES_MANAGER","game_apk_url = "+obj.mUrlApk);
		  	  Log.d("GAMES_MANAGER","game_icon_url = "+obj.mUrlIcon);
		  	  Log.d("GAMES_MANAGER","game_icon_ver = "+obj.mGameIconVer);
		  }
	}

    /**
     * Runs the JSON config load off the UI thread. The dialog is shown first, the parse and
     * background load run in the background, and the results are published and the listener called
     * back on the UI thread.
     */
    private class ConfigureTask extends AsyncTask<Boolean,String,Boolean>
    {
    	
    	ProgressDialog progressLoginDialog=null;
    	ConfigInterface conf_i=null;
    	
		@Override
		protected void onPreExecute(){
			 try {
		        	
		        	progressLoginDialog=new ProgressDialog(mContext);
		        	progressLoginDialog.setMessage("Thank's for your choice...");
		        	progressLoginDialog.setCancelable(true);
		        	progressLoginDialog.show();
		        } catch (Exception e) {
		        }
		}
	     
		@Override
		protected Boolean doInBackground(Boolean... params){
			boolean ret=false;
			try {
				// IO or JSON failures are logged and leave ret false, so no background is loaded
				// and onPostExecute publishes nothing.
				ret=conf.parse();
			} catch (IOException e1) {
				
				e1.printStackTrace();
			} catch (JSONException e2){
			 e2.printStackTrace();	
			}
			// The background is read or downloaded here, off the UI thread.
			if (ret==true){
   	  	 	  	  String[] fields=conf.getBackUrl().split("\\/");
   	  	 	 	  String iconFile=fields[fields.length-1];
   	  	 	 	  if (mIOStuff.isFileExist(iconFile)==true){
     		      	Pair<Bitmap,String> pb=mIOStuff.LoadIconFromSD(iconFile);
     		      	if (pb.second.equalsIgnoreCase(conf.getBackHash())==true)
     		      		mBackBitmap=pb.first;
     		      	else{
     		      		Log.d("GAMES_MANAGER","DownLoad BackGround ... ");
     	      	      	mBackBitmap=mIOStuff.LoadIconFromUrl(conf.getBackUrl(),iconFile);
     		      	}
     		     
     		   }
     			else{
     	    		//download from net
     				mBackBitmap=mIOStuff.LoadIconFromUrl(conf.getBackUrl(),iconFile);
     	    	}
			}
			return ret;
			 
		}
		
		@Override
		protected void onPostExecute(final Boolean r){
   		 
			progressLoginDialog.dismiss();
			progressLoginDialog=null;
   		    // Games and message are published only on success; on failure the previous values stay
   		    // and the listener is not called.
   		    if (r==true){
   	  	 	  mCasinomessage=conf.getMessage();
   	  	 	  mGamesConf=conf.getGamesConf();
   	  	 	  configListener.onConfigReady();
   		    }
 		}
    	
    }
    
}
