/*
 * Registry from dashboard widget-type names to tile fragment classes, filled once in a static
 * initializer. getTile looks up the lower-cased widget type, creates the class with newInstance
 * and hands it the TileInfo. Keys are stored in lower case by add, so lookups ignore case.
 */
package com.pelvatix.persona.ui;

import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.persona.ui.tiles.AdListTile;
import com.pelvatix.persona.ui.tiles.BaseTile;
import com.pelvatix.persona.ui.tiles.CallsTile;
import com.pelvatix.persona.ui.tiles.EmailTile;
import com.pelvatix.persona.ui.tiles.LifeOnFiOSTile;
import com.pelvatix.persona.ui.tiles.MessageTile;
import com.pelvatix.persona.ui.tiles.MyBillTile;
import com.pelvatix.persona.ui.tiles.NotificationTile;
import com.pelvatix.persona.ui.tiles.RewardsTile;
import com.pelvatix.persona.ui.tiles.SecondScreenTile;
import com.pelvatix.persona.ui.tiles.StaticTile;
import com.pelvatix.persona.ui.tiles.TrendingTile;
import com.pelvatix.persona.ui.tiles.WelcomeTile;
import com.pelvatix.persona.ui.tiles.WifiBhr4Tile;
import com.pelvatix.persona.ui.tiles.WifiTile;

import java.util.HashMap;

/**
 * Maps dashboard widget types to tile fragment classes.
 */
final class TileTypes {
	/**
	 * Initial capacity 20 with load factor 0.9 leaves room for the 16 entries below without a
	 * resize.
	 */
	private static HashMap<String, Class<? extends BaseTile>> TILES = null;
	static {
		TILES = new HashMap<String, Class<? extends BaseTile>>(20, 0.9f);
		buildTileRegistry();
	}

	static BaseTile getTile(DashBoard.TileInfo tileInfo) {
		BaseTile tile = null;
		try {
			// A null widgetType throws here; the catch turns that into a null result, which makes
			// the cell be skipped.
			Class<? extends BaseTile> tileClass = TILES.get(tileInfo.widgetType.toLowerCase());
			if (tileClass == null)
				return null;
			else {
				// newInstance needs an accessible no-argument constructor; if creation fails, the
				// error is printed and null is returned.
				Object baseTile = tileClass.newInstance();
				if (baseTile instanceof BaseTile) {
					tile = (BaseTile) baseTile;
					tile.setTileInfo(tileInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tile;
	}

	/**
	 * Maps the given tile to the given fragment
	 * 
	 * @param name Name of the tile
	 * @param fClass Class object of the UI entity
	 */
	private static void add(String name, Class<? extends BaseTile> fClass) {
		// A repeated name replaces the earlier mapping; several names intentionally point at the
		// same class, as with StaticTile and RewardsTile.
		TILES.put(name.toLowerCase(), fClass);
	}

	private static void buildTileRegistry() {
		 add("welcome", WelcomeTile.class);
		 add("email", EmailTile.class);
		 add("voicemail", MessageTile.class);
		 add("calllogs", CallsTile.class);
		 add("billview", MyBillTile.class);
		 add("notification", NotificationTile.class);
		 add("banner", AdListTile.class);
		 add("support", StaticTile.class);
		 add("static", StaticTile.class);
		 add("wifi", WifiTile.class);
		 add("wifi_bhr4", WifiBhr4Tile.class);
		 add("socialtv", SecondScreenTile.class);
		 add("socialgifting_new", RewardsTile.class);
		 add("socialgifting", RewardsTile.class);
		 add("trendingnow", TrendingTile.class);
		 // This mixed-case name is stored lower-cased by add, so it matches any casing of the
		 // widget type.
		 add("VerizonMessages", LifeOnFiOSTile.class);
	}
}
