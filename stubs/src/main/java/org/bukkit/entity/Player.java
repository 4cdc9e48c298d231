/* Stand-in for the Bukkit API's Player: a player of the stand-in server, not the real one. */
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
	private final String name;
	private final Server server;
	private final PlayerInventory inventory = new PlayerInventory();
	private ItemStack hand;

	public Player(String name, Server server){
		this.name = name;
		this.server = server;
	}

	public String getName(){
		return name;
	}

	public Server getServer(){
		return server;
	}

	public PlayerInventory getInventory(){
		return inventory;
	}

	public ItemStack getItemInHand(){
		return hand == null ? new ItemStack(Material.AIR, 0) : hand;
	}

	public void setItemInHand(ItemStack item){
		hand = item;
	}

	/**
	 * Prints to the console with a [name] prefix, where Bukkit sends the message to the player's
	 * client.
	 */
	public void sendMessage(String message){
		System.out.println("[" + name + "] " + message);
	}
}
