/* Stand-in for the Bukkit API's Material: a handful of materials, not the real list. */
package org.bukkit;

public enum Material {
	AIR(0), STONE(64), COBBLESTONE(64), DIRT(64), IRON_INGOT(64), ENDER_PEARL(16), DIAMOND_SWORD(1), IRON_PICKAXE(1);

	private final int maxStackSize;

	Material(int maxStackSize){
		this.maxStackSize = maxStackSize;
	}

	public int getMaxStackSize(){
		return maxStackSize;
	}

	public static Material matchMaterial(String name){
		for(Material m : values()){
			if(m.name().equalsIgnoreCase(name)){
				return m;
			}
		}
		return null;
	}
}
