/*
 * Bukkit plugin behind the /rbe command, where players form shared economies, donate stacks into a
 * pooled material count and withdraw up to an equal share that is tracked as per-member debt.
 * State lives in serialized files under plugins/ResourceBasedEconomy: memberList.bin maps player
 * name to economy name, <economy>.bin holds the pool's material totals, and <economy>/<player>.bin
 * holds that member's debt per material. Each subcommand method reloads the files it needs through
 * SLAPI, changes the maps in memory and writes them back, so no state is kept in fields between
 * calls. A player must be placed in the member list by create or accept before account, donate or
 * receive do anything.
 */
package me.velrovel.ResourceBasedEconomy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class ResourceBasedEconomy extends JavaPlugin{
	
	/**
	 * Returns false only for a command other than rbe or for a non-player sender; an unknown
	 * subcommand falls through and still returns true without a message.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
		if(cmd.getName().equalsIgnoreCase("rbe")){
			Player player = null;
        	if (sender instanceof Player) {
        		player = (Player) sender;
        	}
        	if(player == null){
        		sender.sendMessage("This command can only be run by a player");
        		return false;
        	}
        	if(args.length == 0){
        		player.sendMessage("The ResourceBasedEconomy plugin can be used with the following arguments:");
        		player.sendMessage("create name: Create a new economy with the name in the place of the word name");
        		player.sendMessage("accept playername: Accepts a new player into the economy you belong to");
        		player.sendMessage("account: Shows the current state of your economy and your account in it");
        		player.sendMessage("donate: Gives the current itemstack in your hand to the economy, filling your account");
        		player.sendMessage("receive itemname number: Takes the number specified of an item indicated by itemname from your economy, charging your account");
        		return true;
        	}
        	if(args[0].equalsIgnoreCase("create")){
        		if(args.length == 2){
        			create(player, args[1]);
        		} else {
        			player.sendMessage("Must have an economy name with no spaces");
        		}
        		return true;
        	}
        	if(args[0].equalsIgnoreCase("accept")){
        		if(args.length == 2){
        			accept(player, args[1]);
        		} else {
        			player.sendMessage("Must input a player name to accept");
        		}
        		return true;
        	}
        	if(args[0].equalsIgnoreCase("account")){
        		if(args.length == 1){
        			account(player);
        		} else {
        			player.sendMessage("Just type in /rbe account");
        		}
        		return true;
        	}
        	if(args[0].equalsIgnoreCase("donate")){
        		if(args.length == 1){
        			donate(player);
        		} else {
        			player.sendMessage("Just type in /rbe donate");
        		}
        		return true;
        	}
        	if(args[0].equalsIgnoreCase("receive")){
        		// The pattern allows 1 to 9 digits with no leading zero, so parseInt always gets a
        		// value from 1 to 999,999,999; "0", "-5", "045" and "1000000000" all show the
        		// example message instead.
        		if(args.length == 3 && args[2].matches("[1-9][0-9]{0,8}")){
        			receive(player, args[1], Integer.parseInt(args[2]));
        		} else {
        			player.sendMessage("Example: /rbe receive cobblestone 45");
        		}
        		return true;
        	}
        	return true;
		}
		return false;
	}

	/**
	 * Creates a new group to initiate a new economy
	 * @param player The player initiating the group
	 * @param name The name of the group
	 */
	public void create(Player player, String name){
		//constructing the plugin folder
		if((new File("plugins/ResourceBasedEconomy/")).mkdirs()){System.out.println("file created for ResourceBasedEconomy");}
		//the economy's folder holds one account file per member
		File theDir = new File("plugins/ResourceBasedEconomy/" + name);
		File baseDir = new File("plugins/ResourceBasedEconomy/");
		try{
			// Both the folder and the pool file must resolve, after canonicalization, under the
			// plugin folder, so names containing path parts like ".." that lead outside it are
			// refused before anything is created.
			if(!isInside(baseDir, theDir) || !isInside(baseDir, new File("plugins/ResourceBasedEconomy/" + name + ".bin"))){
				player.sendMessage("Invalid economy name");
				return;
			}
		} catch(IOException e){
			e.printStackTrace();
			return;
		}
		// The existence of the folder is what marks a name as taken.
		if(theDir.exists()){
			player.sendMessage("Economy named " + name + " already in use.");
			return;
		}
  	  	theDir.mkdir();
		HashMap<Material, Integer> newEconomy = new HashMap<Material, Integer>();
		HashMap<Material, Integer> playerMap = new HashMap<Material, Integer>();
		File mList = new File("plugins/ResourceBasedEconomy/memberList.bin");
		HashMap<String, String> memberList = new HashMap<String, String>();
			// If the member list exists but cannot be read, the new folder is removed so the name
			// is not left taken with no pool file behind it.
			if(mList.exists()){
				//member list is loaded from file
				try{
					memberList = (HashMap<String, String>) SLAPI.load("plugins/ResourceBasedEconomy/memberList.bin");
				} catch(Exception e1){
					e1.printStackTrace();
					theDir.delete();
					return;
				}
			}
			
		// A player who already belonged to an economy is silently moved to the new one; their old
		// account file is left in place.
		memberList.put(player.getName(), name);
		
			try{
				// The pool starts empty and the creator's account starts with no debt; writing the
				// account file also makes the creator count toward the folder's population.
				SLAPI.save(newEconomy, "plugins/ResourceBasedEconomy/"+name+".bin");
				SLAPI.save(playerMap, "plugins/ResourceBasedEconomy/"+name+"/"+player.getName()+".bin");
				SLAPI.save(memberList, "plugins/ResourceBasedEconomy/memberList.bin");
			} catch(Exception e){
				e.printStackTrace();
			}
	}

	/**
	 * Adds the player with playername name to the group from player
	 * @param player The player adding the other to their group
	 * @param name The name of the player to add
	 */
	public void accept(Player player, String name){
		HashMap<Material, Integer> playerMap = new HashMap<Material, Integer>();
		File mList = new File("plugins/ResourceBasedEconomy/memberList.bin");
		HashMap<String, String> memberList = new HashMap<String, String>();
			if(mList.exists()){
				//member list is loaded from file
				try{
					memberList = (HashMap<String, String>) SLAPI.load("plugins/ResourceBasedEconomy/memberList.bin");
				} catch(Exception e1){
					e1.printStackTrace();
				}
			}
		// Only a player who is already listed in an economy can bring someone into it.
		if(memberList.get(player.getName()) == null){
			player.sendMessage("You are not currently in any economy");
			return;
		}
		// The stored entries use newP.getName() rather than the typed text, so the key matches how
		// the joined player's own commands look themselves up.
		Player newP = player.getServer().getPlayer(name);
		if(!(newP instanceof Player)){
			player.sendMessage("Player by the name of "+name+" not found!");
			return;
		}
		// Any earlier membership of the joining player is overwritten.
		memberList.put(newP.getName(), memberList.get(player.getName()));
		File account = new File("plugins/ResourceBasedEconomy/"+(memberList.get(player.getName()))+"/"+newP.getName()+".bin");
			try{
				// An existing account file is kept, so debt built up in this economy earlier
				// survives rejoining.
				if(!account.exists()){
					SLAPI.save(playerMap, account.getPath());
				}
				SLAPI.save(memberList, "plugins/ResourceBasedEconomy/memberList.bin");
			} catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Shows the given account regarding the player from the economy
	 * @param player The player to account for
	 */
	public void account(Player player){
		File mList = new File("plugins/ResourceBasedEconomy/memberList.bin");
		HashMap<String, String> memberList = new HashMap<String, String>();
			if(mList.exists()){
				//member list is loaded from file
				try{
					memberList = (HashMap<String, String>) SLAPI.load("plugins/ResourceBasedEconomy/memberList.bin");
				} catch(Exception e1){
					e1.printStackTrace();
				}
			}
		if(memberList.containsKey(player.getName())){
			String economy = memberList.get(player.getName());
			HashMap<Material, Integer> newEconomy = new HashMap<Material, Integer>();
			HashMap<Material, Integer> playerMap =  new HashMap<Material, Integer>();
			try{
				newEconomy = (HashMap<Material, Integer>) SLAPI.load("plugins/ResourceBasedEconomy/"+economy+".bin");
				playerMap = (HashMap<Material, Integer>) SLAPI.load("plugins/ResourceBasedEconomy/"+economy+"/"+player.getName()+".bin");
			} catch(Exception e1){
				e1.printStackTrace();
			}
			player.sendMessage("You are a part of the " + economy + " economy!");
			player.sendMessage("Materials available for your use below");
			// Population is the count of files in the economy's folder, which is one account file
			// per member, and every share is the pool total divided by it.
			int population = (new File("plugins/ResourceBasedEconomy/"+economy)).listFiles().length;
			ArrayList<String> materialList = new ArrayList<String>();
			for(Material m : newEconomy.keySet()){
				materialList.add(m.name());
			}
			if(materialList.size() > 0){
				// Names are sorted as text and turned back into Material values with matchMaterial
				// for the lookups below.
				Collections.sort(materialList, String.CASE_INSENSITIVE_ORDER);
				for(String s : materialList){
					Material m = Material.matchMaterial(s);
					int debt = 0;
					if(playerMap.containsKey(m)){
						debt = playerMap.get(m);
					}
					// Integer division rounds each share down: with 10 COBBLESTONE, 3 members and
					// a debt of 2, the share is 3 and the line reads "COBBLESTONE: 1/3".
					int divMat = newEconomy.get(m)/population;
					int poss = divMat - debt;
					player.sendMessage(s+": "+poss+"/"+divMat);
				}
			}
		} else {
			player.sendMessage("You are not currently in any economy");
		}
	}
	
	/**
	 * Donates the contents of the player's hand to the economy from that player, paying off the player's debt for that resource first
	 * @param player The player making a donation
	 */
	public void donate(Player player){
		ItemStack i = player.getItemInHand();
		// Items whose max stack size is 1 cannot be donated.
		if(i.getMaxStackSize() != 1){
			Material m = i.getType();
			int s = i.getAmount();
			File mList = new File("plugins/ResourceBasedEconomy/memberList.bin");
			HashMap<String, String> memberList = new HashMap<String, String>();
			if(mList.exists()){
				//member list is loaded from file
				try{
					memberList = (HashMap<String, String>) SLAPI.load("plugins/ResourceBasedEconomy/memberList.bin");
				} catch(Exception e1){
					e1.printStackTrace();
				}
			}
			String economy = memberList.get(player.getName());
			if(economy == null){
				player.sendMessage("You are not currently in any economy");
				return;
			}
			HashMap<Material, Integer> newEconomy = new HashMap<Material, Integer>();
			HashMap<Material, Integer> playerMap =  new HashMap<Material, Integer>();
			try{
				newEconomy = (HashMap<Material, Integer>) SLAPI.load("plugins/ResourceBasedEconomy/"+economy+".bin");
				playerMap = (HashMap<Material, Integer>) SLAPI.load("plugins/ResourceBasedEconomy/"+economy+"/"+player.getName()+".bin");
			} catch(Exception e1){
				e1.printStackTrace();
				return;
			}
			// The hand is emptied only after both files have loaded, so a load failure returns
			// before the items are taken.
			player.setItemInHand(null);
			// Debt is repaid before anything reaches the pool: with a debt of 5, donating 8 clears
			// the debt and adds 3 to the pool, while donating 3 leaves a debt of 2 and the pool
			// unchanged.
			if(playerMap.containsKey(m)){
				int debt = playerMap.get(m);
				if(s < debt){
					playerMap.put(m, debt - s);
				} else {
					playerMap.put(m, 0);
					newEconomy.put(m, newEconomy.get(m) + (s - debt));
				}
			} else {
				newEconomy.put(m, newEconomy.containsKey(m) ? newEconomy.get(m) + s : s);
			}
			try{
				SLAPI.save(playerMap, "plugins/ResourceBasedEconomy/"+(memberList.get(player.getName()))+"/"+player.getName()+".bin");
				SLAPI.save(newEconomy, "plugins/ResourceBasedEconomy/"+economy+".bin");
			} catch(Exception e){
				e.printStackTrace();
			}
		} else {
			player.sendMessage("You cannot donate anything with a max stack size of 1, sorry");
		}
	}
	
	/**
	 * Puts the amount specified of the material from the player's economy into his inventory
	 * @param player The player
	 * @param material The string for the material to check
	 * @param number The amount to take from the economy
	 */
	public void receive(Player player, String material, int number){
		File mList = new File("plugins/ResourceBasedEconomy/memberList.bin");
		HashMap<String, String> memberList = new HashMap<String, String>();
		if(mList.exists()){
			//member list is loaded from file
			try{
				memberList = (HashMap<String, String>) SLAPI.load("plugins/ResourceBasedEconomy/memberList.bin");
			} catch(Exception e1){
				e1.printStackTrace();
			}
		}
		String economy = memberList.get(player.getName());
		if(economy == null){
			player.sendMessage("You are not currently in any economy");
			return;
		}
		HashMap<Material, Integer> newEconomy = new HashMap<Material, Integer>();
		HashMap<Material, Integer> playerMap =  new HashMap<Material, Integer>();
		try{
			newEconomy = (HashMap<Material, Integer>) SLAPI.load("plugins/ResourceBasedEconomy/"+economy+".bin");
			playerMap = (HashMap<Material, Integer>) SLAPI.load("plugins/ResourceBasedEconomy/"+economy+"/"+player.getName()+".bin");
		} catch(Exception e1){
			e1.printStackTrace();
			return;
		}
		// matchMaterial gives null for a name it does not know; null is never a key here, so that
		// case gets the "Nobody has donated" message.
		Material m = Material.matchMaterial(material);
		if(newEconomy.containsKey(m)){
			// The pool total is checked first, then the player's own share.
			if(newEconomy.get(m) >= number){
				// Withdrawals are recorded only as debt and the pool total is not lowered, so the
				// share stays based on everything ever donated.
				int population = (new File("plugins/ResourceBasedEconomy/"+economy)).listFiles().length;
				if(playerMap.containsKey(m)){
					// Available amount is share minus debt: a pool of 30 with 3 members gives a
					// share of 10, and with a debt of 4 a request for 6 succeeds while 7 is
					// refused.
					if((newEconomy.get(m)/population) - playerMap.get(m) >= number){
						// addItem returns what did not fit, keyed by argument index, so the amount
						// at key 0 is subtracted and debt counts only items actually placed in the
						// inventory.
						HashMap<Integer, ItemStack> leftOver = player.getInventory().addItem(new ItemStack(m, number));
						playerMap.put(m, playerMap.get(m) + number - (leftOver.isEmpty() ? 0 : leftOver.get(0).getAmount()));
					} else {
						player.sendMessage("You have too much debt in this material to get more");
					}
				} else if(newEconomy.get(m)/population >= number){
					HashMap<Integer, ItemStack> leftOver = player.getInventory().addItem(new ItemStack(m, number));
					// First withdrawal of this material, so the debt entry starts at the amount
					// delivered.
					playerMap.put(m, number - (leftOver.isEmpty() ? 0 : leftOver.get(0).getAmount()));
				} else {
					player.sendMessage("You cannot receive more than your share of this material");
				}
			} else {
				player.sendMessage("Not enough materials in your economy");
			}
		} else {
			player.sendMessage("Nobody has donated this material yet");
		}
		// Both maps are saved on every path through the checks above, including refusals, which
		// rewrite them unchanged.
		try{
			SLAPI.save(playerMap, "plugins/ResourceBasedEconomy/"+(memberList.get(player.getName()))+"/"+player.getName()+".bin");
			SLAPI.save(newEconomy, "plugins/ResourceBasedEconomy/"+economy+".bin");
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	private static boolean isInside(File base, File file) throws IOException {
		// Appending the separator keeps a sibling such as a folder whose name only begins with the
		// base name from passing the prefix test, and canonical paths resolve ".." parts before
		// comparing.
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	public void onDisable(){
		System.out.println(this + " is now disabled!");
	}

	public void onEnable(){
		System.out.println(this + " is now enabled!");
	}
	
	/**
	 * Thin wrapper over Java object serialization: save overwrites the file with one object, load
	 * returns it as Object for the caller to cast, and every exception goes to the caller, which
	 * prints it; try-with-resources closes both streams either way.
	 */
	public static class SLAPI {
		public static void save(Object obj, String path) throws Exception {
			try(FileOutputStream out = new FileOutputStream(path); ObjectOutputStream oos = new ObjectOutputStream(out)){
				oos.writeObject(obj);
				oos.flush();
			}
		}
		public static Object load(String path) throws Exception {
			try(FileInputStream in = new FileInputStream(path); ObjectInputStream ois = new ObjectInputStream(in)){
				return ois.readObject();
			}
		}
	}

}
