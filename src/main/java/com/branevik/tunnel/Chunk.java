/*
 * Frames the bytes of tunnelled connections. toBytes writes a chunk as a 12-byte header and its
 * payload, and parse reads the same layout back, so both ends of a channel must use this pair.
 */
package com.branevik.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One piece of a tunnel's stream. num counts the data chunks of a connection from 1; commands
 * carry num -1. On the wire: id, num and len as 4-byte ints, then len bytes.
 */
public class Chunk {
	public int id = 0;
	public byte[] b = null;
	public int len = 0;
	public int num = 0;

	public Chunk(int id, byte[] b, int len, int num) {
		this.id = id;
		this.b = b;
		this.len = len;
		this.num = num;
	}

	public boolean isCommand() {
		return num == -1;
	}

	public String getCommand() {
		return new String(b, 0, len);
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(len + 12);
		DataOutputStream out = new DataOutputStream(baos);
		out.writeInt(id);
		out.writeInt(num);
		out.writeInt(len);
		// Only the first len bytes of b go out, so a larger buffer may be passed: a chunk of
		// "hello world" with len 5 sends "hello".
		out.write(b, 0, len);
		return baos.toByteArray();
	}

	/**
	 * Reads exactly one chunk, so it can be called again and again on one stream. Returns null when
	 * the stream ends before a chunk begins.
	 */
	public static Chunk parse(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		int id = 0;
		try {
			id = din.readInt();
		} catch (EOFException e) {
			return null;
		}
		// An end of stream after the id is not caught here and surfaces as EOFException, so a
		// half-written chunk is not taken for a clean end.
		int num = din.readInt();
		int len = din.readInt();
		byte[] b = new byte[len];
		din.readFully(b);
		return new Chunk(id, b, len, num);
	}
}
