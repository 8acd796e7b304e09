/*
 * Checks the static routing in Multiplexer: processCommands acting on E, G and R commands, syncUp
 * asking for gaps, parseChunk handing chunks on, and kill stopping channel threads. The controller
 * built here holds the keys these methods read.
 */
package com.branevik.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class MultiplexerTest {
	Properties controller = new Properties();
	Vector queue = new Vector();
	ChunkOrderer orderedChunks = new ChunkOrderer(false, "test_order");
	ChunkOrderer sentChunks = new ChunkOrderer(false, "test_sent");

	public MultiplexerTest() {
		controller.put("id", "123");
		controller.put("queue", queue);
		controller.put("orderedChunks", orderedChunks);
		controller.put("sentChunks", sentChunks);
	}

	@After
	public void unregister() throws Exception {
		// tunnelControllers is static, so a controller left in it would be seen by later tests.
		Multiplexer.tunnelControllers.remove("123");
		orderedChunks.close();
		sentChunks.close();
	}

	static Chunk command(String text) {
		// Commands carry num -1 and their text as payload. len is the String length, which equals
		// the byte count for ASCII text.
		return new Chunk(123, text.getBytes(), text.length(), -1);
	}

	@Test
	public void commandsSetTheEndMoveTheAckAndResendStoredChunks() throws Exception {
		sentChunks.add(new Chunk(123, "two".getBytes(), 3, 2));
		// The chunk already queued, number 9, shows where resent chunks land in the queue.
		queue.addElement(new Chunk(123, "later".getBytes(), 5, 9));
		Multiplexer.processCommands(command("E:5"), controller);
		assertEquals("5", controller.getProperty("maxNum"));
		Multiplexer.processCommands(command("G:4"), controller);
		assertEquals(4, sentChunks.minNum);
		// The G:4 before this left chunk 2 stored, as this resend still finds it.
		Multiplexer.processCommands(command("R:2,3"), controller);
		// 2 is stored and goes out first under its own number; 3 is not stored and is skipped
		assertEquals(2, queue.size());
		Chunk resent = (Chunk) queue.elementAt(0);
		assertEquals(2, resent.num);
		assertEquals(123, resent.id);
		assertArrayEquals("two".getBytes(), resent.b);
	}

	@Test
	public void syncUpAsksForTheMissingChunksAndReportsProgress() throws Exception {
		Multiplexer.tunnelControllers.put("123", controller);
		// minNum 5 with chunks 5, 7 and 9 stored leaves 6 and 8 missing. So syncUp queues G with
		// minNum, then R listing the gaps below the highest stored.
		orderedChunks.minNum = 5;
		orderedChunks.add(new Chunk(123, "5".getBytes(), 1, 5));
		orderedChunks.add(new Chunk(123, "7".getBytes(), 1, 7));
		orderedChunks.add(new Chunk(123, "9".getBytes(), 1, 9));
		Multiplexer.syncUp();
		assertEquals(2, queue.size());
		assertEquals("G:5", ((Chunk) queue.elementAt(0)).getCommand());
		assertEquals("R:6,8", ((Chunk) queue.elementAt(1)).getCommand());
	}

	@Test
	public void parsedChunksGoToTheirConnection() throws Exception {
		Multiplexer.tunnelControllers.put("123", controller);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(new Chunk(123, "data".getBytes(), 4, 1).toBytes());
		out.write(command("E:1").toBytes());
		java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(out.toByteArray());
		// Each call reads one chunk and routes it by its id, 123, to the controller registered
		// under "123".
		Multiplexer.parseChunk(in);
		Multiplexer.parseChunk(in);
		assertArrayEquals("data".getBytes(), orderedChunks.get(1, true));
		assertEquals("1", controller.getProperty("maxNum"));
	}

	@Test
	public void killInterruptsTheChannelsLeftWhenOneHasAlreadyEnded() throws Exception {
		Thread channel = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(60000);
				} catch (Exception e) {
				}
			}
		});
		channel.start();
		Properties running = new Properties();
		running.put("thread", channel);
		Multiplexer m = new Multiplexer();
		m.tunnel = new Properties();
		m.writingChannels.addElement(running);
		// an ended channel's finally has removed its "thread"
		m.writingChannels.addElement(new Properties());
		m.kill();
		// join waits at most a second, so the test fails instead of sleeping the full minute if
		// kill does not interrupt the thread.
		channel.join(1000);
		assertFalse(channel.isAlive());
		assertEquals("true", running.getProperty("kill"));
	}
}
