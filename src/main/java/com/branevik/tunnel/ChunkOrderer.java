/*
 * Buffers numbered byte chunks until they are read back, either in memory or in a temporary file
 * where each appended chunk takes a 65535-byte slot that is reused once freed. Every instance
 * joins a shared static list, and one daemon thread repeatedly discards each instance's chunks
 * below its minNum. All chunk state is guarded by locking orderedChunks. close clears the chunks,
 * closes and deletes the file, and leaves the shared list.
 */
package com.branevik.tunnel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class ChunkOrderer {
	public static Thread chunkCleaner = null;
	public static Vector allChunkOrderers = new Vector();

	Properties orderedChunks = new Properties();
	RandomAccessFile file = null;
	String name = null;
	/**
	 * Zero bytes used to pad each newly appended file slot out to 65535 bytes.
	 */
	public static byte[] empty = new byte[65535];
	/**
	 * File positions, held as strings, of slots freed by get or shrink; add reuses these before
	 * growing the file.
	 */
	Vector freeChunks = new Vector();
	boolean ram = false;
	int maxNum = -1;
	int minNum = 0;
	/**
	 * Lowest chunk number the next shrink pass checks.
	 */
	int begin = 0;
	String nameInfo = "";

	public ChunkOrderer(boolean ram, String nameInfo) {
		this.ram = ram;
		this.nameInfo = nameInfo;
		makeTemp();
		allChunkOrderers.addElement(this);
		startCleaner();
	}

	/**
	 * Synchronized so that concurrent constructors start at most one cleaner thread.
	 */
	private static synchronized void startCleaner() {
		if (chunkCleaner == null) {
			chunkCleaner = new Thread(new Runnable() {
				public void run() {
					Thread.currentThread().setName("Chunk cleaner thread.");
					while (true) {
						try {
							for (int x = allChunkOrderers.size() - 1; x >= 0; x--) {
								ChunkOrderer co = (ChunkOrderer) allChunkOrderers.elementAt(x);
								co.shrink(co.minNum);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// The property is in seconds, so the default of 5 sleeps 5000 ms; a
							// non-numeric value makes parseInt throw, and the thread then sleeps
							// 60 seconds instead.
							Thread.sleep(Integer.parseInt(System.getProperty("branevik.tunnel.temp.timeout", "5")) * 1000);
						} catch (Exception e) {
							try {
								Thread.sleep(60000);
							} catch (Exception e1) {
							}
						}
					}
				}
			});
			chunkCleaner.setDaemon(true);
			chunkCleaner.start();
		}
	}

	/**
	 * Tries up to 1000 names built from the current millisecond time, the attempt index and
	 * nameInfo, and falls back to memory if no file opens.
	 */
	private void makeTemp() {
		String tmpDir = null;
		try {
			tmpDir = System.getProperty("branevik.tunnel.temp.path", System.getProperty("java.io.tmpdir"));
		} catch (Exception e) {
			ram = true;
		}

		if (ram) {
			return;
		}

		synchronized (orderedChunks) {
			for (int x = 0; x < 1000; x++) {
				name = tmpDir + "/" + (new Date().getTime()) + "_" + x + "_" + nameInfo + ".tmp";
				try {
					file = new RandomAccessFile(name, "rw");
					break;
				} catch (Exception e) {
				}
			}
			if (file == null) {
				ram = true;
			}

			(new File(name)).deleteOnExit();
		}
	}

	public void add(Chunk chunk) throws Exception {
		synchronized (orderedChunks) {
			// A chunk number that is already present is ignored, so the first copy wins.
			if (!orderedChunks.containsKey("" + chunk.num)) {
				long pos = 0;
				Object o = null;

				if (chunk.num > maxNum) {
					maxNum = chunk.num;
				}

				if (ram) {
					o = chunk.b;
				} else {
					long loc = -1;
					boolean fill = false;
					// An appended 1000-byte chunk in an empty file writes 1000 bytes plus 64535
					// zeros, so the next append starts at 65535.
					if (freeChunks.size() > 0) {
						loc = Long.parseLong("" + freeChunks.remove(0));
					} else {
						loc = file.length();
						fill = true;
					}
					file.seek(loc);
					pos = file.getFilePointer();
					file.write(chunk.b, 0, chunk.len);
					if (fill) {
						if (chunk.len < 65535) {
							file.write(empty, 0, 65535 - chunk.len);
						}
					}

					o = file;
				}

				Properties pp = new Properties();
				pp.put("pos", "" + pos);
				pp.put("len", "" + chunk.len);
				pp.put("file", o);
				orderedChunks.put("" + chunk.num, pp);
			}
		}
	}

	public boolean contains(int num) {
		synchronized (orderedChunks) {
			return orderedChunks.containsKey("" + num);
		}
	}

	public byte[] get(int num, boolean remove) throws Exception {
		synchronized (orderedChunks) {
			// contains takes the same monitor again, which is allowed because Java locks are
			// reentrant.
			if (contains(num)) {
				if(ram){
					remove=true;// to prevent memory blowups!
				}
				
				Properties p = (Properties) orderedChunks.get("" + num);
				int len = Integer.parseInt(p.getProperty("len"));
				byte[] b = new byte[len];
				if(ram){
					System.arraycopy((byte[]) p.get("file"), 0, b, 0, len);
				}else{
					file.seek(Long.parseLong(p.getProperty("pos")));
					file.readFully(b);
				}
				if (remove) {
					orderedChunks.remove("" + num);
					if (!ram) {
						freeChunks.addElement(p.getProperty("pos"));
					}
				}
				return b;
			}
			return null;
		}
	}

	/**
	 * With begin 0 and num 5, this removes chunks 0 to 4 and sets begin to 4.
	 */
	private void shrink(int num) {
		synchronized (orderedChunks) {
			for (int x = begin; x < num; x++) {
				if (contains(x)) {
					Properties pp = (Properties) orderedChunks.remove("" + x);
					if (!ram) {
						freeChunks.addElement(pp.getProperty("pos"));
					}
					pp.clear();
				}
			}
			begin = num - 1;
		}
	}

	public void close() throws IOException {
		synchronized (orderedChunks) {
			orderedChunks.clear();
			if (file != null) {
				file.close();
			}
			if (name != null) {
				(new File(name)).delete();
			}
			allChunkOrderers.remove(this);
		}
	}
}
