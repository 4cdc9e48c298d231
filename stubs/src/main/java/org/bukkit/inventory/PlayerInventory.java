/* Stand-in for the Bukkit API's PlayerInventory: 36 slots of stacks, not the real one. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayerInventory {
	private final ItemStack[] slots = new ItemStack[36];

	/** Fills the slots in order, each empty one or one of the same material, and returns what did not fit under the index of its stack. */
	public HashMap<Integer, ItemStack> addItem(ItemStack... stacks){
		HashMap<Integer, ItemStack> leftOver = new HashMap<Integer, ItemStack>();
		for(int i = 0; i < stacks.length; i++){
			int amount = stacks[i].getAmount();
			for(int slot = 0; slot < slots.length && amount > 0; slot++){
				if(slots[slot] == null){
					slots[slot] = new ItemStack(stacks[i].getType(), 0);
				}
				if(slots[slot].getType() == stacks[i].getType()){
					int put = Math.min(amount, slots[slot].getMaxStackSize() - slots[slot].getAmount());
					slots[slot].setAmount(slots[slot].getAmount() + put);
					amount -= put;
				}
			}
			if(amount > 0){
				leftOver.put(i, new ItemStack(stacks[i].getType(), amount));
			}
		}
		return leftOver;
	}

	public String toString(){
		List<ItemStack> items = new ArrayList<ItemStack>();
		for(ItemStack stack : slots){
			if(stack != null){
				items.add(stack);
			}
		}
		return items.toString();
	}
}
