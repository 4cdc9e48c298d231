/*
 * Stand-in for the Bukkit API's Server and for the server program that loads plug-ins, not the real ones:
 * it loads each plugins/*.jar through its plugin.yml and reads console lines (see the README).
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();

	/**
	 * An exact, case-sensitive lookup among joined players; Bukkit servers also match a name
	 * ignoring case or by its first letters.
	 */
	public Player getPlayer(String name){
		return players.get(name);
	}

	/** Loads and enables the plug-in whose plugin.yml the loader holds. */
	public void load(ClassLoader loader) throws Exception {
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.description = description;
		// Only command names are registered; aliases listed in plugin.yml, which Bukkit also
		// registers, are ignored here.
		for(String command : ((Map<String, Object>) description.get("commands")).keySet()){
			commands.put(command, plugin);
		}
		plugins.add(plugin);
		plugin.onEnable();
	}

	/** Runs one console line. */
	public void run(String line){
		String[] words = line.trim().split("\\s+");
		if(words[0].startsWith("/")){
			dispatch(new CommandSender(), words);
			return;
		}
		if(words[0].equals("join") && words.length > 1){
			players.put(words[1], new Player(words[1], this));
			System.out.println(words[1] + " joined the game");
			return;
		}
		boolean verb = words[0].equals("give") || words[0].equals("inv");
		String name = verb ? words[1] : words[0];
		Player player = players.get(name);
		if(player == null){
			System.out.println(name + " has not joined");
		} else if(words[0].equals("inv")){
			System.out.println(name + " holds " + player.getItemInHand() + " and carries " + player.getInventory());
		} else if(verb){
			Material material = Objects.requireNonNull(Material.matchMaterial(words[2]), "no such material");
			player.setItemInHand(new ItemStack(material, words.length > 3 ? Integer.parseInt(words[3]) : 1));
		} else if(words.length > 1 && words[1].startsWith("/")){
			dispatch(player, Arrays.copyOfRange(words, 1, words.length));
		} else {
			System.out.println("Unknown line: " + line);
		}
	}

	private void dispatch(CommandSender sender, String[] words){
		String label = words[0].substring(1);
		JavaPlugin plugin = commands.get(label);
		if(plugin == null){
			sender.sendMessage("Unknown command: /" + label);
			return;
		}
		try{
			if(!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))){
				Map<String, Map<String, Object>> registered = (Map<String, Map<String, Object>>) plugin.description.get("commands");
				sender.sendMessage(String.valueOf(registered.get(label).get("usage")).replace("<command>", label));
			}
		} catch(Exception e){
			sender.sendMessage("An internal error occurred while attempting to perform this command");
			e.printStackTrace();
		}
	}

	public void stop(){
		for(JavaPlugin plugin : plugins){
			plugin.onDisable();
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for(File jar : jars == null ? new File[0] : jars){
			server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null && !line.trim().equals("stop")){
			try{
				if(!line.isBlank()){
					server.run(line);
				}
			} catch(RuntimeException e){
				System.out.println("Cannot run " + line + ": " + e);
			}
		}
		server.stop();
	}
}
