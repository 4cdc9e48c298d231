/* Stand-in for the Bukkit API's PlayerInventory: a plain list of stacks, not the real one. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerInventory {
	private final List<ItemStack> items = new ArrayList<ItemStack>();

	public void addItem(ItemStack... stacks){
		items.addAll(Arrays.asList(stacks));
	}

	public String toString(){
		return items.toString();
	}
}
