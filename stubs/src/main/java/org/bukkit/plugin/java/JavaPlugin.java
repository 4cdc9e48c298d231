/* Stand-in for the Bukkit API's JavaPlugin, the base class of a plug-in, not the real one. */
package org.bukkit.plugin.java;

import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin {
	/** plugin.yml, as the server read it */
	public Map<String, Object> description;

	public void onEnable(){
	}

	public void onDisable(){
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		return false;
	}

	public String toString(){
		return description.get("name") + " " + description.get("version");
	}
}
