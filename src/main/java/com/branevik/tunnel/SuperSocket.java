/*
 * Carries one local socket's traffic through an HTTP endpoint as numbered chunks, in both
 * directions. The constructor fills a Properties controller with all per-tunnel state and
 * registers it with Multiplexer under a random id. startup posts a startTunnel command, then runs
 * a reader thread and a writer thread on the same controller and socket. The reader turns socket
 * input into Chunk objects on the static clientQueue, and the writer writes chunks from
 * orderedChunks to the socket in number order. The doneReading and doneWriting flags coordinate
 * shutdown, and close sends stopTunnel and releases the socket and both chunk stores.
 */
package com.branevik.tunnel;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class SuperSocket {
	/**
	 * Holds strings, read with getProperty, and objects (ChunkOrderer, Socket, Vector), read with
	 * get; getProperty returns null for a non-string value, so objects must be fetched with get.
	 */
	Properties controller = new Properties();
	/**
	 * Static, so every SuperSocket puts its chunks on this one queue, and the chunk's id tells
	 * them apart.
	 */
	public static Vector clientQueue = new Vector();
	
	public SuperSocket(String url, String host, String port, boolean reverse, int reversePort, int max_speed, boolean ram, String tunnelId){
		controller.put("id", ""+getId());
		controller.put("orderedChunks", new ChunkOrderer(ram, "client_order"));
		controller.put("sentChunks", new ChunkOrderer(ram, "client_sent"));
		controller.put("url", url);
		controller.put("host", host);
		controller.put("port", port);
		controller.put("ram", ""+ram);
		controller.put("reverse", ""+reverse);
		controller.put("reversePort", ""+reversePort);
		controller.put("queue", clientQueue);
		controller.put("max_speed", ""+max_speed);
		controller.put("tunnelId", ""+tunnelId);
		Multiplexer.tunnelControllers.put(controller.getProperty("id"), controller);
	}
	public static synchronized int getId(){
		// Truncates a value in 0 to 999,999,999; for example 0.4 gives 400000000.
		return (int)(Math.random() * 1000000000);
	}
	public void close(){
		// Only the first call closes; the reader and writer threads both call it when they end.
		if(controller.put("closed", "true") != null)
			return;
		// send stop tunnel
		try{
			URL u = new URL(controller.getProperty("url"));
			HttpURLConnection urlc = (HttpURLConnection)u.openConnection();
			urlc.setRequestMethod("GET");
			urlc.setRequestProperty("Cookie", new StringBuffer("CrushAuth=").append(Multiplexer.get().CrushAuth).append(";").toString());
			urlc.setUseCaches(false);
			urlc.setDoOutput(true);
			// Writing to the output stream makes HttpURLConnection send this body as a POST
			// despite the GET setting.
			urlc.getOutputStream().write(new StringBuffer("command=stopTunnel&id=").append(controller.getProperty("id")).toString().getBytes());
			// Forces the request out and waits for the reply; failures are only printed, so local
			// cleanup below still runs.
			urlc.getResponseCode();
			urlc.disconnect();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Setting both flags ends the loops in processReads and processWrites at their next check.
		controller.put("doneWriting", "true");
		controller.put("doneReading", "true");
		Multiplexer.tunnelControllers.remove(controller.getProperty("id"));
		try{((Socket)controller.get("sock")).close();}catch(Exception e){}
		try{((ChunkOrderer)controller.get("orderedChunks")).close();}catch(Exception e){}
		try{((ChunkOrderer)controller.get("sentChunks")).close();}catch(Exception e){}
	}
	
	public void startup(final Socket masterSock){
		try{ // send start tunnel
			URL u = new URL(controller.getProperty("url"));
			HttpURLConnection urlc = (HttpURLConnection)u.openConnection();
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Cookie", new StringBuffer("CrushAuth=").append(Multiplexer.get().CrushAuth).append(";").toString());
			urlc.setUseCaches(false);
			urlc.setDoOutput(true);
			urlc.getOutputStream().write(new StringBuffer("command=startTunnel&tunnelId=").append(controller.getProperty("tunnelId")).append("&id=").append(controller.getProperty("id")).append("&host=").append(controller.getProperty("host")).append("&port=").append(controller.getProperty("port")).append("&reverse=").append(controller.getProperty("reverse")).append("&reversePort=").append(controller.getProperty("reversePort")).toString().getBytes());
			urlc.getResponseCode();
			urlc.disconnect();
		}catch(Exception e){
			e.printStackTrace();
		}
		// Both threads share masterSock and this controller; they start even if the startTunnel
		// request failed.
		new Thread(new Runnable(){
			public void run(){
				doSockReadWrite(true, masterSock);				
			}
		}).start();
		new Thread(new Runnable(){
			public void run(){
				doSockReadWrite(false, masterSock);				
			}
		}).start();
	}
	public void doSockReadWrite(final boolean writing, final Socket sock){
		try{
			controller.put("sock", sock);
			if(writing)
				processWrites(controller);
			else
				processReads(controller);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Only a thread that finds both flags set calls close; the writer's finally block sets
		// both, so the writer thread at least always gets here with both set.
		if(controller.getProperty("doneReading", "false").equals("true") && controller.getProperty("doneWriting", "false").equals("true")){
			close();
		}
	}
	public static void processReads(Properties tempController) throws Exception{
		Thread.currentThread().setName("SuperSocket:doSockReadWrite:processReads");
		Vector tempQueue = (Vector)tempController.get("queue");
		Socket sock = (Socket)tempController.get("sock");
		// The timeout lets an idle loop wake up to re-check doneWriting and send the periodic
		// sync.
		sock.setSoTimeout(10000);
		InputStream in = new BufferedInputStream(sock.getInputStream(), 65535);
		long startLoop = 0, endLoop = 0;		
		float slow_transfer = 0;
		int num = 1;
		int id = Integer.parseInt(tempController.getProperty("id"));
		ChunkOrderer sentChunks = (ChunkOrderer)tempController.get("sentChunks");
		ChunkOrderer orderedChunks = (ChunkOrderer)tempController.get("orderedChunks");
		int max_speed = Integer.parseInt(tempController.getProperty("max_speed", "0")) * 1024;
		long lastSync = System.currentTimeMillis();
		try{
			boolean catchup = false;
			// Runs until doneWriting is set, by the writer thread, by close, or by this method's
			// own finally.
			while(tempController.getProperty("doneWriting", "false").equals("false")){
				try{
					// A new buffer per read means no earlier chunk shares a buffer with a later
					// read.
					byte b[] = new byte[65535];
					int bytesRead = in.read(b);
					// End of stream from the local side ends the loop, and the finally block then
					// sends the E command.
					if(bytesRead < 0)
						break;
					if(bytesRead > 0){
						endLoop = System.currentTimeMillis();
						slow_transfer = TransferSpeedometer.getDelayAmount(bytesRead, startLoop, endLoop, slow_transfer, max_speed);
						startLoop = System.currentTimeMillis();
						Thread.sleep((int)slow_transfer);
						
						// Chunks are numbered from 1; after this line num is one past the newest
						// chunk.
						Chunk chunk = new Chunk(id, b, bytesRead, num++);
						// add to the queue...
						if(!sentChunks.ram){
							sentChunks.add(chunk); // store the file here, on the disk so we don't load up the ram just waiting for client to catch up
							// Disk-backed backpressure: once more than 10000 chunks are ahead of
							// sentChunks.minNum, catchup mode sleeps a second per chunk until the
							// gap is 1000 or less. For example, minNum 100 and num 10200 start
							// catchup.
							if((num - sentChunks.minNum > 10000) || catchup){
								catchup = true;
								if((num - sentChunks.minNum > 1000)){
									Thread.sleep(1000);
								}else{
									catchup = false;
								}
							}
						}
	
						// Polls until the shared queue holds 10 or fewer entries, so other
						// tunnels' chunks also count toward the cap.
						while(tempQueue.size() > 10){
							Thread.sleep(1);
						}
						tempQueue.addElement(chunk);
					}
				}catch(SocketTimeoutException ee){
				}
				// Every 10 seconds reports orderedChunks.minNum, the last chunk number the writer
				// delivered.
				if(System.currentTimeMillis() - lastSync > 10000){
					Multiplexer.addCommand("G:" + orderedChunks.minNum, tempQueue, id);
					lastSync = System.currentTimeMillis();
				}
			}
		}catch(Exception e){
			// Makes the writer loop stop too when reading fails.
			tempController.put("doneReading", "true");
			throw e;
		}finally{
			// Sent on every exit; after chunks 1 to 5, num is 6, so this sends E:5.
			Multiplexer.addCommand("E:" + (num - 1), tempQueue, id);
			tempController.put("doneWriting", "true");
		}
	}
	public static void processWrites(Properties tempController) throws Exception{
		Thread.currentThread().setName("SuperSocket:doSockReadWrite:processWrites");
		Socket sock = (Socket)tempController.get("sock");
		OutputStream out = sock.getOutputStream();
		tempController.put("lastOrderedChunkFoundTime", ""+System.currentTimeMillis());
		
		int num = 1;
		ChunkOrderer orderedChunks = (ChunkOrderer)tempController.get("orderedChunks");
		// max_speed_in is given in KB, like max_speed; 0 is unlimited.
		int max_speed_in = Integer.parseInt(tempController.getProperty("max_speed_in", "0")) * 1024;
		long startLoop = 0, endLoop = 0;
		float slow_transfer = 0;
		
		try{
			
			long streamClosedAt = 0;
			while(tempController.getProperty("doneReading", "false").equals("false")){
				// Asks only for chunk num, so output stays in order; null means that chunk is not
				// here yet.
				byte b[] = orderedChunks.get(num, true);
				if(b != null){
					endLoop = System.currentTimeMillis();
					slow_transfer = TransferSpeedometer.getDelayAmount(b.length, startLoop, endLoop, slow_transfer, max_speed_in);
					startLoop = System.currentTimeMillis();
					Thread.sleep((int)slow_transfer);
					out.write(b);
					// Records the last delivered number, which the reader reports in its G sync.
					orderedChunks.minNum = num;
					num++;
					tempController.put("lastOrderedChunkFoundTime", ""+System.currentTimeMillis());
					continue;
				}else{
					boolean needSync = false;
					synchronized(tempController){
						// Syncs only after more than 10 seconds with no chunk and more than 10
						// chunks waiting; resetting the timestamp limits syncs to one per 10
						// seconds.
						if((System.currentTimeMillis() - Long.parseLong(tempController.getProperty("lastOrderedChunkFoundTime"))) > 10000 && orderedChunks.orderedChunks.size() > 10){
							tempController.put("lastOrderedChunkFoundTime", ""+System.currentTimeMillis());
							needSync = true;
						}
					}
					if(needSync){
						// stuck on waiting for a chunk - send a sync as it's probably been lost...
						Multiplexer.syncUp();
					}
				}
				// When maxNum is set, the loop ends once that chunk is written; with maxNum 5, num
				// becomes 6 after chunk 5.
				if(tempController.containsKey("maxNum") && num - 1 == Integer.parseInt(tempController.getProperty("maxNum"))){
					break;
				}
				
				Thread.sleep(10);
				// After the reader stops, the writer keeps draining for up to 60 seconds, then
				// gives up.
				if(tempController.getProperty("doneWriting", "false").equals("true")){
					if(streamClosedAt == 0)
						streamClosedAt = System.currentTimeMillis();
					if(System.currentTimeMillis() - streamClosedAt > 60000)
						break;
				}
			}
		}catch(Exception e){
			tempController.put("doneWriting", "true");
			throw e;
		}finally{
			// Setting both flags here means the check in doSockReadWrite passes for this thread.
			tempController.put("doneReading", "true");
			tempController.put("doneWriting", "true");
		}
	}
}
