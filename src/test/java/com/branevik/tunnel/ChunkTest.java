/*
 * Checks the chunk wire format and both ChunkOrderer modes: on disk a read can keep or remove a
 * chunk, and in memory every read removes it.
 */
package com.branevik.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ChunkTest {
	@Test
	public void chunksRoundTripOneAfterAnotherUntilTheStreamEnds() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// len 5 cuts "hello world" to "hello" on the wire, as the assertion on b shows.
		out.write(new Chunk(42, "hello world".getBytes(), 5, 3).toBytes());
		out.write(new Chunk(42, "G:7".getBytes(), 3, -1).toBytes());
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

		Chunk data = Chunk.parse(in);
		assertEquals(42, data.id);
		assertEquals(3, data.num);
		assertEquals(5, data.len);
		assertArrayEquals("hello".getBytes(), data.b);
		assertFalse(data.isCommand());
		Chunk command = Chunk.parse(in);
		assertTrue(command.isCommand());
		assertEquals("G:7", command.getCommand());
		// The stream is used up after two chunks, so parse gives null instead of throwing.
		assertNull(Chunk.parse(in));
	}

	@Test
	public void ordererOnDiskKeepsTheFirstCopyAndReusesFreedSlots() throws Exception {
		ChunkOrderer orderer = new ChunkOrderer(false, "test");
		orderer.add(new Chunk(1, "first".getBytes(), 5, 1));
		// This second chunk numbered 1 is dropped, and get(1, ...) still returns "first".
		orderer.add(new Chunk(1, "again".getBytes(), 5, 1));
		orderer.add(new Chunk(1, "second".getBytes(), 6, 2));
		// The file size with two chunks stored. It is used below to show that adding chunk 3 into
		// the slot that chunk 1 freed does not grow the file.
		long length = orderer.file.length();
		assertArrayEquals("first".getBytes(), orderer.get(1, false));
		// get(1, false) left the chunk in place, and this removing read is what makes contains(1)
		// false.
		assertArrayEquals("first".getBytes(), orderer.get(1, true));
		assertFalse(orderer.contains(1));
		orderer.add(new Chunk(1, "third".getBytes(), 5, 3));
		assertEquals(length, orderer.file.length());
		assertArrayEquals("third".getBytes(), orderer.get(3, true));
		assertArrayEquals("second".getBytes(), orderer.get(2, true));
		assertEquals(3, orderer.maxNum);
		orderer.close();
		// the cleaner keeps no JVM alive
		assertTrue(ChunkOrderer.chunkCleaner.isDaemon());
	}

	@Test
	public void ordererInMemoryRemovesOnEveryRead() throws Exception {
		ChunkOrderer orderer = new ChunkOrderer(true, "test");
		assertNull(orderer.file);
		orderer.add(new Chunk(1, "first".getBytes(), 5, 1));
		orderer.add(new Chunk(1, "again".getBytes(), 5, 1));
		assertArrayEquals("first".getBytes(), orderer.get(1, false));
		assertNull(orderer.get(1, false));
		orderer.close();
	}
}
