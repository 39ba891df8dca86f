/*
 * Feeds the gallery a near-endless list of game icons by reporting Integer.MAX_VALUE items and
 * wrapping each position onto the games list with a modulo. Each view is a new ImageView sized
 * from the icon bitmap times the screen scale factors. An empty games list yields positions of 0
 * and blank image views.
 */
package com.fenterix.rollgallery;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.vellavex.application.NobelGamingConst;
import com.vellavex.gamemanager.GamesManager;

public class InfiniteImageAdapter extends BaseAdapter {

	private static final String TAGAD = "IMAGE_ADAPTER";
	private Context mContext;
	private GamesManager mGamesManager;

	public InfiniteImageAdapter(Context c, GamesManager gManager) {
		mContext = c;
		this.mGamesManager = gManager;

	}

	@Override
	public int getCount() {
		// Effectively endless list; positions wrap around the games list
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// Positions below the list size pass through; with 5 games, position 12 becomes 2, and
		// with no games any position from 0 up becomes 0.
		if (position >= mGamesManager.all_games.size()) {
			if (mGamesManager.all_games.size() > 0)
				position = position % mGamesManager.all_games.size();
			else
				position = 0;
		}
		return position;
	}

	@Override
	public long getItemId(int position) {
		if (position >= mGamesManager.all_games.size()) {
			if (mGamesManager.all_games.size() > 0)
				position = position % mGamesManager.all_games.size();
			else
				position = 0;
		}
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is built each time; convertView is not reused.
		ImageView i = new ImageView(mContext);

		// Every position shows the icon of its game; with an empty list the ImageView has no image.
		if (mGamesManager.all_games.size() > 0) {
			position = position % mGamesManager.all_games.size();

			i.setImageBitmap(mGamesManager.all_games.get(position)
					.getIconBitmap());
			// Size follows the bitmap scaled per axis: a 100x80 icon with factors 1.5 and 2
			// becomes 150x160.
			i.setLayoutParams(new Gallery.LayoutParams((int) (mGamesManager.all_games
					.get(position).getIconBitmap().getWidth() * NobelGamingConst.ResourceScaler
					.ScaleFactorX(mContext)), (int) (mGamesManager.all_games
					.get(position).getIconBitmap().getHeight() * NobelGamingConst.ResourceScaler
					.ScaleFactorY(mContext))));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			((BitmapDrawable) i.getDrawable()).setAntiAlias(true);
		}

		return i;
	}

	public int checkPosition(int position) {
		// Unlike getItem, an empty list leaves the position unchanged rather than returning 0.
		if (position >= mGamesManager.all_games.size()
				&& mGamesManager.all_games.size() > 0)
			position = position % mGamesManager.all_games.size();

		return position;
	}

}
