/* Stand-in for the Bukkit API's Server, not the real one. */
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class Server {
	private final Map<String, Player> players = new HashMap<String, Player>();

	public Player getPlayer(String name){
		return players.get(name);
	}
}
