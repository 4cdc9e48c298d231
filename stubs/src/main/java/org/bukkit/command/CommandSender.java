/* Stand-in for the Bukkit API's CommandSender; as it is, the stand-in server's console. Not the real one. */
package org.bukkit.command;

public class CommandSender {
	public void sendMessage(String message){
		System.out.println(message);
	}
}
