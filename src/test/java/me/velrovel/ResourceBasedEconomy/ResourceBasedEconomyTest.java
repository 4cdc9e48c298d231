/*
 * Drives the plug-in end to end through the stub Server and checks what it prints. Before each
 * test, start clears the plug-in's saved data, routes System.out into the out buffer and loads a
 * fresh Server, so every player message and server line lands in out. Tests feed console lines
 * through type, and assertSaid checks each expected message. Only the restart test builds a second
 * Server, without clearing, to read saved state back.
 */
package me.velrovel.ResourceBasedEconomy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Comparator;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Loads the plug-in through the stand-in server, from the build's classes and plugin.yml, and types every command there. */
class ResourceBasedEconomyTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	@BeforeEach
	void start() throws Exception {
		File data = new File("plugins/ResourceBasedEconomy");
		if(data.exists()){
			// Sorting the walk in reverse puts each file before its folder, so every folder is
			// empty when it is deleted and each test starts with no saved economies.
			Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		// This must come before load, since the enable message printed while loading is what
		// enablesAtStartAndDisablesAtStop reads from out.
		System.setOut(new PrintStream(out, true));
		server = new Server();
		server.load(getClass().getClassLoader());
	}

	/** Types the lines at the server's console and returns all that it printed meanwhile. */
	private String type(String... lines){
		out.reset();
		for(String line : lines){
			server.run(line);
		}
		return out.toString();
	}

	private static void assertSaid(String said, String... messages){
		for(String message : messages){
			// Requiring the line separator after the message means it must end a line, so STONE:
			// 1/2 would not match a printed STONE: 1/20.
			assertTrue(said.contains(message + System.lineSeparator()), () -> "no " + message + " in:\n" + said);
		}
	}

	@Test
	void enablesAtStartAndDisablesAtStop(){
		assertSaid(out.toString(), "ResourceBasedEconomy 1.0 is now enabled!");
		out.reset();
		server.stop();
		assertSaid(out.toString(), "ResourceBasedEconomy 1.0 is now disabled!");
	}

	@Test
	void rbeAloneShowsTheHelp(){
		assertSaid(type("join alice", "alice /rbe"), "[alice] The ResourceBasedEconomy plugin can be used with the following arguments:",
				"[alice] receive itemname number: Takes the number specified of an item indicated by itemname from your economy, charging your account");
	}

	@Test
	void consoleIsRefusedWithTheUsage(){
		assertSaid(type("/rbe account"), "This command can only be run by a player",
				"/rbe [create <name> | accept <player> | account | donate | receive <material> <number>]");
	}

	@Test
	void createMakesTheCreatorAMember() throws Exception {
		assertSaid(type("join alice", "join bob", "alice /rbe create", "alice /rbe create ../x", "alice /rbe create farm", "bob /rbe create farm",
				"alice /rbe account", "bob /rbe account"),
				"[alice] Must have an economy name with no spaces", "[alice] Invalid economy name", "[bob] Economy named farm already in use.",
				"[alice] You are a part of the farm economy!", "[bob] You are not currently in any economy");
		// The refused name ../x must not have made a folder beside the plug-in's data folder.
		assertFalse(new File("plugins/x").exists());
		// The bytes planted in memberList.bin must survive bob's later create unchanged, so
		// creating an economy is expected not to rewrite that file.
		Files.write(new File("plugins/ResourceBasedEconomy/memberList.bin").toPath(), new byte[] {1, 2});
		type("bob /rbe create barn");
		assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File("plugins/ResourceBasedEconomy/memberList.bin").toPath()));
	}

	@Test
	void acceptBringsAnOnlinePlayerIn(){
		// carol never joined, so accept cannot find her; the STONE line can only come from the
		// last account, so accepting bob again must leave his donation and debt as they were.
		assertSaid(type("join alice", "join bob", "alice /rbe create farm", "alice /rbe accept carol", "alice /rbe accept bob", "bob /rbe account",
				"give bob stone 4", "bob /rbe donate", "bob /rbe receive stone 1", "alice /rbe accept bob", "bob /rbe account"),
				"[alice] Player by the name of carol not found!", "[bob] You are a part of the farm economy!", "[bob] STONE: 1/2");
	}

	@Test
	void accountListsEachMaterialSortedWithItsShare(){
		String said = type("join alice", "join bob", "alice /rbe account", "alice /rbe create farm", "alice /rbe accept bob",
				"give alice stone 10", "alice /rbe donate", "give bob dirt 7", "bob /rbe donate", "bob /rbe account");
		assertSaid(said, "[alice] You are not currently in any economy", "[bob] Materials available for your use below", "[bob] DIRT: 3/3", "[bob] STONE: 5/5");
		assertTrue(said.indexOf("DIRT") < said.indexOf("STONE: 5/5"));
	}

	@Test
	void donatePaysTheDebtFirst(){
		// The inv lines show hand and inventory apart: the sword, with a stack size of 1, stays in
		// alice's hand, and carol, in no economy, keeps her 5 stone.
		assertSaid(type("join alice", "join bob", "alice /rbe create farm", "alice /rbe accept bob", "give bob cobblestone 20", "bob /rbe donate",
				"alice /rbe receive cobblestone 5", "give alice cobblestone 2", "alice /rbe donate", "alice /rbe account",
				"give alice cobblestone 8", "alice /rbe donate", "alice /rbe account", "give alice diamond_sword", "alice /rbe donate", "inv alice",
				"join carol", "give carol stone 5", "carol /rbe donate", "inv carol"),
				"[alice] COBBLESTONE: 7/10", "[alice] COBBLESTONE: 12/12", "[alice] You cannot donate anything with a max stack size of 1, sorry",
				"alice holds 1 DIAMOND_SWORD and carries [5 COBBLESTONE]", "[carol] You are not currently in any economy", "carol holds 5 STONE and carries []");
	}

	@Test
	void receiveTakesItemsAndRecordsTheDebt(){
		// alice carries 4 stone in one slot, so 35 slots of 16 pearls hold 560; her share is 2000
		// / 2 = 1000, and the expected 440/1000 means only the 560 that fit were counted.
		String said = type("join alice", "join bob", "alice /rbe create farm", "alice /rbe accept bob", "give bob stone 10", "bob /rbe donate",
				"alice /rbe receive dirt 1", "alice /rbe receive unobtainium 1", "alice /rbe receive stone 11", "alice /rbe receive stone 6",
				"alice /rbe receive Stone 2", "alice /rbe receive stone 2", "alice /rbe receive stone 2", "alice /rbe receive stone -2", "alice /rbe receive stone",
				"inv alice", "give bob ender_pearl 2000", "bob /rbe donate", "alice /rbe receive ender_pearl 600", "alice /rbe receive ender_pearl 10", "alice /rbe account");
		assertSaid(said, "[alice] Nobody has donated this material yet", "[alice] Not enough materials in your economy", "[alice] You cannot receive more than your share of this material",
				"[alice] You have too much debt in this material to get more", "[alice] Example: /rbe receive cobblestone 45",
				"[alice] STONE: 1/5", "alice holds 0 AIR and carries [4 STONE]", "[alice] ENDER_PEARL: 440/1000");
		// Server.dispatch prints the internal error message for any exception out of onCommand, so
		// none of the bad arguments above, such as unobtainium, -2 or a missing number, may throw.
		assertFalse(said.contains("internal error"));
	}

	@Test
	void everythingIsKeptAcrossARestart() throws Exception {
		type("join alice", "alice /rbe create farm", "give alice iron_ingot 9", "alice /rbe donate", "alice /rbe receive iron_ingot 4");
		// The data folder is not cleared here, so the new Server's plug-in must read back the
		// economy, donation and debt saved before stop.
		server.stop();
		server = new Server();
		server.load(getClass().getClassLoader());
		assertSaid(type("join alice", "alice /rbe account"), "[alice] You are a part of the farm economy!", "[alice] IRON_INGOT: 5/9");
	}
}
