/*
 * Carries tunnel traffic over several parallel HTTP POST connections through a single shared
 * instance, with some connections uploading queued chunks and others reading chunks from the
 * response. init starts a background balancer that tops up writer and reader threads to
 * channelsOut and channelsIn. Each thread registers a monitor Properties in writingChannels or
 * readingChannels and removes it when it ends. Writers drain SuperSocket.clientQueue, and readers
 * pass parsed chunks to the per-tunnel controller in the static tunnelControllers map. Command
 * chunks (E:, G:, S:, R:, CLOSE:) drive resends and shutdown, auto mode raises channel counts from
 * measured throughput, and kill deactivates the tunnel and interrupts every channel thread.
 */
package com.branevik.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

//handle master socket reading and writing, and the seperate channels will be managed here

public class Multiplexer
{

	/**
	 * Created lazily by get and shared by every caller.
	 */
	public static Multiplexer thisObj = null;
	/**
	 * Keyed by tunnel id written as a decimal string; each value holds that tunnel's "queue"
	 * Vector, "orderedChunks" and "sentChunks" orderers, its "id", and the "maxNum" stored by an
	 * E: command.
	 */
	public static Properties tunnelControllers = new Properties();
	public static Properties tunnelQueues = new Properties();
	public static Properties tunnelStreamsReverse = new Properties();
	/**
	 * Settings from init: url, credentials, channel counts and the "active" flag; the auto-calc
	 * counters are also kept here as strings.
	 */
	Properties tunnel = null;
	boolean needChannels = true;
	/**
	 * Monitors of reader threads that passed the count check; the balancer compares this size with
	 * channelsIn.
	 */
	public Vector readingChannels = new Vector();
	public Vector writingChannels = new Vector();
	/**
	 * Held by the balancer while it adds channels and by kill, so a top-up cannot run while kill
	 * is emptying the lists.
	 */
	public Object channelChangerLock = new Object();
	
	/**
	 * Target writer count: read from config on each balancer pass unless auto mode is on, raised
	 * by calcAutoChannels in auto mode, and clamped to 1..channelsOutMax by the balancer.
	 */
	int channelsOut = 1;
	int channelsIn = 1;
	
	/**
	 * Fraction of the best per-channel speed that the current per-channel rate must beat before
	 * more channels are added; 0.5 means half.
	 */
	float percentagePerChannel = 0.5f;
	/**
	 * Session cookie value sent on every channel request; getCrushAuth only logs in while this is
	 * null.
	 */
	public String CrushAuth = "";
	
	/**
	 * Synchronized so two first callers cannot each create an instance.
	 */
	public static synchronized Multiplexer get()
	{
		if(thisObj == null)
			thisObj = new Multiplexer();
		
		return thisObj;
	}
	/**
	 * A running balancer refreshes dynamicThreadLastUpdate about once a second, so a new one
	 * starts only if that stamp is over 2 s old; on the first call the stamp is 0 and a balancer
	 * always starts.
	 */
	public synchronized void init(Properties tunnel)
	{
		tunnel.put("active", "true");
		this.tunnel = tunnel;

		if(System.currentTimeMillis() - dynamicThreadLastUpdate > 2000)
			dynamicChannels();
	}
	
	/**
	 * Posts a login form and takes the cookie value between "CrushAuth=" and the next ';'. For
	 * example, "CrushAuth=abc123; path=/" yields "abc123". A cookie with no ';' after it makes
	 * substring throw.
	 */
	public synchronized void getCrushAuth() throws Exception
	{
		if(CrushAuth == null)
		{
			HttpURLConnection urlc = (HttpURLConnection)new URL(tunnel.getProperty("url")).openConnection();
			urlc.setRequestMethod("POST");
			urlc.setUseCaches(false);
			urlc.setDoOutput(true);
			OutputStream out = urlc.getOutputStream();
			out.write(new StringBuffer("command=login&username=").append(tunnel.getProperty("username")).append("&password=").append(tunnel.getProperty("password")).toString().getBytes("UTF8"));
			// Reading the response code sends the request and loads the headers before Set-Cookie
			// is read.
			urlc.getResponseCode();
			String cookies = urlc.getHeaderField("Set-Cookie");
			if(cookies.indexOf("CrushAuth=") >= 0)
			{
				CrushAuth = cookies.substring(cookies.indexOf("CrushAuth=")+"CrushAuth=".length(), cookies.indexOf(";", cookies.indexOf("CrushAuth="))).trim();
			}
			urlc.disconnect();
		}
	}
	
	//Determine how many actual output streams are needed
	long dynamicThreadLastUpdate = 0;
	private void dynamicChannels()
	{
		Thread balancer = new Thread(new Runnable()
		{
			public void run()
			{
				Thread.currentThread().setName("Dynamic Channels");
				// The max values are read only once per balancer thread, so later changes to them
				// are not seen.
				channelsOut = Integer.parseInt(tunnel.getProperty("channelsOut", "1"));
				channelsIn = Integer.parseInt(tunnel.getProperty("channelsIn", "1"));
				int channelsOutMax = Integer.parseInt(tunnel.getProperty("channelsOutMax", "1"));
				int channelsInMax = Integer.parseInt(tunnel.getProperty("channelsInMax", "1"));
				while(true)
				{
					try
					{
						synchronized (channelChangerLock)
						{
							// After kill sets active to false, this thread keeps looping but adds
							// nothing.
							if(tunnel.getProperty("active", "true").equals("true"))
							{
								// With auto off, config overrides the count on every pass; with
								// auto on, calcAutoChannels owns the value.
								if(tunnel.getProperty("channelsOutAuto", "false").equals("false"))
									channelsOut = Integer.parseInt(tunnel.getProperty("channelsOut", "1"));
								if(tunnel.getProperty("channelsInAuto", "false").equals("false"))
									channelsIn = Integer.parseInt(tunnel.getProperty("channelsIn", "1"));
								
								//make sure it does not exceed max channels
								int tmpIn = channelsIn;
								int tmpOut = channelsOut;
								
								// Clamp example: auto raises channelsOut to 25 with channelsOutMax
								// 20, so 20 is used; a configured 0 becomes 1.
								if(tmpOut > channelsOutMax)
									tmpOut = channelsOutMax;
								if(tmpIn > channelsInMax)
									tmpIn = channelsInMax;
								if(tmpIn < 1)
									tmpIn = 1;
								if(tmpOut < 1)
									tmpOut = 1;
								
								channelsIn = tmpIn;
								channelsOut = tmpOut;
								
								// Only tops up, and surplus channels are left running; a new
								// thread checks the count again before it registers, which keeps
								// overshoot down while registrations lag.
								int numNeeded = tmpOut - writingChannels.size();
								while(numNeeded-- > 0)
									addChannel(true);
								numNeeded = tmpIn - readingChannels.size();
								while(numNeeded-- > 0)
									addChannel(false);
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					// The stamp is set on both sides of the sleep so init sees it fresh.
					dynamicThreadLastUpdate = System.currentTimeMillis();
					try
					{
						Thread.sleep(1000);
					}
					catch(Exception e)
					{
						;
					}
					dynamicThreadLastUpdate = System.currentTimeMillis();
				}
			}	
		});
		// Daemon thread, so it does not keep the JVM alive.
		balancer.setDaemon(true);
		balancer.start();
	}
	
	/**
	 * The monitor is shared by the new thread and the channel lists. "thread" is stored only after
	 * start, so kill checks for null.
	 */
	private void addChannel(final boolean writing)
	{
		final Properties monitor = new Properties();
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				doChunkReadWrite(writing, monitor);
			}
		});
		t.start();
		monitor.put("thread", t);
	}
	/**
	 * Drops the oldest monitor and sets its "kill" flag, which the channel's loops see on their
	 * next check. syncUp then asks for resends of any chunks that were in flight.
	 */
	private void removeChannel(boolean writing)
	{
		if(writing && writingChannels.size() > 0)
		{
			Properties tempController = (Properties)writingChannels.remove(0);
			tempController.put("kill", "true");
		}
		else if(!writing && readingChannels.size() > 0)
		{
			Properties tempController = (Properties)readingChannels.remove(0);
			tempController.put("kill", "true");
		}
		syncUp();
	}
	/**
	 * The lists are cloned before removeChannel empties them, because the interrupt loop still
	 * needs the monitors. That loop makes up to 1000 rounds 10 ms apart, interrupting live threads
	 * whose interrupt flag is clear, and stops after a round that finds none.
	 */
	public void kill()
	{
		synchronized (channelChangerLock)
		{
			tunnel.put("active", "false");

			Vector writingChannels2 = (Vector)writingChannels.clone();
			while(writingChannels.size() > 0)
				removeChannel(true);
			Vector readingChannels2 = (Vector)readingChannels.clone();
			while(readingChannels.size() > 0)
				removeChannel(false);
			
			
			int loops = 0;
			while(loops++ < 1000)
			{
				boolean foundOne = false;
				for(int x=writingChannels2.size()-1;x>=0;x--)
				{
					Properties monitor = (Properties)writingChannels2.elementAt(x);
					Thread t = (Thread)monitor.get("thread");
					if(t != null && t.isAlive() && !t.isInterrupted())
					{
						foundOne = true;
						t.interrupt();
					}
				}
				for(int x=readingChannels2.size()-1;x>=0;x--)
				{
					Properties monitor = (Properties)readingChannels2.elementAt(x);
					Thread t = (Thread)monitor.get("thread");
					if(t != null && t.isAlive() && !t.isInterrupted())
					{
						foundOne = true;
						t.interrupt();
					}
				}
				if(!foundOne)
					break;
				
				try
				{
					Thread.sleep(10);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	
	/**
	 * Removes the head under the queue's own lock, so concurrent writers never take the same
	 * chunk; returns null for an empty or null queue.
	 */
	public static Chunk getNextChunk(Vector tempQueue) throws Exception
	{
		//a missing queue yields no chunk
		if(tempQueue == null)
			return null;
		
		synchronized (tempQueue)
		{
			if(tempQueue.size() > 0)
				return (Chunk)tempQueue.remove(0);
			else
				return null;
		}
	}
	
	/**
	 * For each controller, lists numbers from minNum below maxNum that orderedChunks lacks,
	 * checking about a thousand at most. For example, minNum 5, maxNum 9, holding 5 and 7 gives
	 * "R:6,8". A "G:" with minNum is always sent after it.
	 */
	public static void syncUp()
	{
		Thread.dumpStack();
		//Go through all the tunnels, request resends of the missing chunks
		Enumeration keys = tunnelControllers.elements();
		while(keys.hasMoreElements())
		{
			Properties controller = (Properties)keys.nextElement();
			Vector queue = (Vector)controller.get("queue");
			ChunkOrderer orderedChunks = (ChunkOrderer)controller.get("orderedChunks");
			String command = "R:";
			int count = 0;
			for(int x=orderedChunks.minNum;x<orderedChunks.maxNum;x++)
			{
				if(!orderedChunks.contains(x))
					command += x + ",";
				if(count++ > 1000)
					break;
			}
			// No gaps means no R: command, only the G:.
			if(command.endsWith(","))
			{
				command = command.substring(0, command.length()-1);
				addCommand(command, queue, Integer.parseInt(controller.getProperty("id")));
			}
			addCommand("G:" + orderedChunks.minNum, queue, Integer.parseInt(controller.getProperty("id")));
		}
	}
	
	/**
	 * Sends an empty S: on every tunnel, which makes the peer run its own syncUp, as
	 * processCommands does here.
	 */
	public static void syncUpRemote()
	{
		Thread.dumpStack();
		//Ask the remote side of every tunnel to sync up
		Enumeration keys = tunnelControllers.elements();
		while(keys.hasMoreElements())
		{
			Properties controller = (Properties)keys.nextElement();
			Vector queue = (Vector)controller.get("queue");
			addCommand("S:", queue, Integer.parseInt(controller.getProperty("id")));
		}
	}
	
	/**
	 * Uses the platform default charset. Inserting at index 0 puts the command ahead of queued
	 * data; a null queue is ignored.
	 */
	public static void addCommand(String command, Vector queue, int id)
	{
		if(queue == null)
			return;
		byte b[] = command.getBytes();
		Chunk chunk = new Chunk(id, b, b.length, -1);
		queue.insertElementAt(chunk, 0);
	}
	/**
	 * E: stores the peer's end number as "maxNum". G: moves sentChunks.minNum up to the peer's
	 * lowest needed number. S: runs syncUp. R: requeues each listed number that sentChunks still
	 * holds.
	 */
	public static void processCommands(Chunk chunk, Properties tempController) throws Exception
	{
		Vector tempQueue = (Vector)tempController.get("queue");
		ChunkOrderer sentChunks = (ChunkOrderer)tempController.get("sentChunks");
		
		// Controllers without a queue or sentChunks ignore commands.
		if(tempQueue == null || sentChunks == null)
			return;
		
		if(chunk.getCommand().startsWith("E:"))
		{
			tempController.put("maxNum", chunk.getCommand().split(":")[1]);
		}
		else if(chunk.getCommand().startsWith("G:"))
		{
			sentChunks.minNum = Integer.parseInt(chunk.getCommand().split(":")[1]);
		}
		else if(chunk.getCommand().startsWith("S:"))
		{
			syncUp();
		}
		else if(chunk.getCommand().startsWith("R:"))
		{
			String s[] = chunk.getCommand().split(":")[1].split(",");
			for(int x=0;x<s.length;x++)
			{
				int num = Integer.parseInt(s[x]);
				byte[] b = sentChunks.get(num, false);
				if(b != null)
				{
					for(int xx=tempQueue.size()-1;xx>=0;xx--)
					{
						try 
						{
							Chunk c = (Chunk)tempQueue.elementAt(xx);
							if(c.num == num) {}
						}
						catch(IndexOutOfBoundsException e) {}
					}
					// Each resend goes to the front, so "R:6,8" leaves 8 ahead of 6.
					tempQueue.insertElementAt(new Chunk(chunk.id, b, b.length, num), 0); // put at front so it gets sent
				}
			}
		}
	}
	
	/**
	 * Returns null when Chunk.parse does, treated by readers as end of stream. Commands are
	 * executed and data goes to the orderer, and the chunk is returned even when no controller
	 * matches its id.
	 */
	public static Chunk parseChunk(InputStream in) throws Exception
	{
		Chunk chunk = Chunk.parse(in);
		
		if(chunk == null)
			return null;
		
		Properties tempController = (Properties)tunnelControllers.get(new StringBuffer().append(chunk.id).toString());
		
		if(tempController != null)
		{
			ChunkOrderer orderedChunks = (ChunkOrderer)tempController.get("orderedChunks");
	
			//If this is a command, act on it
			if(chunk.isCommand())
			{
				processCommands(chunk, tempController);
			}
			else
			{
				if(orderedChunks != null)
					orderedChunks.add(chunk);
			}
				
			return chunk;
		}
		return chunk;
	}
	
	/**
	 * Guards the auto-calc counters in tunnel, which every channel thread updates.
	 */
	public static Object calcLock = new Object();
	/**
	 * Re-checks the count before registering, so a surplus thread falls straight to finally and
	 * ends. The outer loop reconnects after a 1 s pause until the tunnel is inactive or the
	 * monitor is killed. The inner loop stops on the tunnel's "kill" property or the monitor's
	 * flag.
	 */
	private void doChunkReadWrite(final boolean writing, final Properties monitor)
	{
		try
		{
			if((writing && writingChannels.size() < channelsOut) || (!writing && readingChannels.size() < channelsIn))
			{
				if(writing)
				{
					writingChannels.addElement(monitor);
					Thread.currentThread().setName("SuperSocket:doChunkReadWrite:writing");
					int errors = 0;
					while(tunnel.getProperty("active", "true").equals("true") && !monitor.containsKey("kill"))
					{
						HttpURLConnection urlc = null;
						try
						{
							URL u = new URL(new StringBuffer(
								String.valueOf(tunnel.getProperty("url"))).append("CRUSH_STREAMING_HTTP_PROXY/").append(
								"?id=").append(tunnel.getProperty("id")).append(
								"&writing=true").toString());
							
							urlc = (HttpURLConnection)u.openConnection();
							monitor.put("urlc", urlc);
							urlc.setRequestMethod("POST");
							urlc.setRequestProperty("Cookie", new StringBuffer("CrushAuth=").append(CrushAuth).append(";").toString());
							urlc.setUseCaches( false );
							urlc.setDoOutput(true);
							// Chunked streaming sends the body as it is written instead of
							// buffering it all first.
							urlc.setChunkedStreamingMode(64000);
							
							urlc.connect();
							OutputStream out = urlc.getOutputStream();
							// Every writer drains this one queue, so each chunk removed goes out
							// on exactly one channel.
							Vector tempQueue = SuperSocket.clientQueue;
							
							// The first channel to get here sets the counters; later channels keep
							// them.
							synchronized (calcLock)
							{
								if(!tunnel.containsKey("channelsOutAutoCalcStart"))
									tunnel.put("channelsOutAutoCalcStart", new StringBuffer().append(System.currentTimeMillis()).toString());
								if(!tunnel.containsKey("channelsOutAutoCalcCurrentBytes"))
									tunnel.put("channelsOutAutoCalcCurrentBytes", "0");
								if(!tunnel.containsKey("channelsOutAutoCalcSingleSpeedInterval"))
									tunnel.put("channelsOutAutoCalcSingleSpeedInterval", "0");
								if(!tunnel.containsKey("channelsOutAutoIntervalTime"))
									tunnel.put("channelsOutAutoIntervalTime", "5000");
							}
							while(tunnel.getProperty("kill", "false").equals("false") && !monitor.containsKey("kill"))
							{
								Chunk chunk = getNextChunk(tempQueue);
								
								if(chunk != null)
								{
									//Prevent sending chunks for a tunnel that used to be here, but is no longer. See getNextChunk as well, skip null queues
									if(chunk.id != 0)
									{
										Properties tempController = (Properties)tunnelControllers.get(new StringBuffer().append(chunk.id).toString());
										if(tempController == null)
											continue;
									}
									
									if(chunk.isCommand())
										System.out.println(new Date()+ ":Sent Chunk Command:" + new String(chunk.b, "UTF8"));
									
									byte[] b = chunk.toBytes();
									long start = System.currentTimeMillis();
									out.write(b);
									out.flush();
									// A sent CLOSE: command ends this channel after the write.
									if(chunk.isCommand() && chunk.getCommand().startsWith("CLOSE:"))
										monitor.put("kill", "true");
									
									calcAutoChannels(start, tempQueue, chunk, b, true);
								}
								else
									Thread.sleep(10);
							}
							out.flush();
							out.close();
						}
						catch(ConnectException e)
						{
							e.printStackTrace();
							Thread.sleep(10000);// give it 10 seconds since no interwebz
						}
						catch(IOException e)
						{
							e.printStackTrace();
							// On the twelfth IOException, doErrorKill shows a dialog and blocks
							// until the tunnel is inactive; both sides are then asked to resync.
							if(errors++ > 10)
								doErrorKill();
							syncUp();
							syncUpRemote();
						}
						finally
						{
							if(urlc != null)
								urlc.disconnect();
						}
						Thread.sleep(1000);
					}
				}
				else
				{
					readingChannels.addElement(monitor);
					Thread.currentThread().setName("SuperSocket:doChunkReadWrite:reading");
					int errors = 0;
					while(tunnel.getProperty("active", "true").equals("true") && !monitor.containsKey("kill"))
					{
						HttpURLConnection urlc = null;
						try
						{
							URL u = new URL(new StringBuffer(
								String.valueOf(tunnel.getProperty("url"))).append("CRUSH_STREAMING_HTTP_PROXY/").append(
								"?id=").append(tunnel.getProperty("id")).append(
								"&writing=false").toString());
							
							urlc = (HttpURLConnection)u.openConnection();
							monitor.put("urlc", urlc);
							urlc.setRequestMethod("POST");
							urlc.setRequestProperty("Cookie", new StringBuffer("CrushAuth=").append(CrushAuth).append(";").toString());
							urlc.setUseCaches( false );
							// Reader: connect failures are only logged here; if the stream is
							// still unreachable, getInputStream throws to the outer catch, which
							// resyncs.
							urlc.setDoOutput(false);
							urlc.setDoInput(true);
							
							try
							{
								urlc.connect();
							}
							catch(ConnectException e)
							{
								e.printStackTrace();
								Thread.sleep(10000);// give it 10 seconds since no interwebz
							}
							catch(IOException e)
							{
								e.printStackTrace();
								if(errors++ > 10)
									doErrorKill();
							}
							// A read blocked for 10 s throws SocketTimeoutException, which the
							// inner catch absorbs so the channel stays open.
							urlc.setReadTimeout(10000);
							InputStream in = urlc.getInputStream();
							
							synchronized (calcLock)
							{
								if(!tunnel.containsKey("channelsInAutoCalcStart"))
									tunnel.put("channelsInAutoCalcStart", new StringBuffer().append(System.currentTimeMillis()).toString());
								if(!tunnel.containsKey("channelsInAutoCalcCurrentBytes"))
									tunnel.put("channelsInAutoCalcCurrentBytes", "0");
								if(!tunnel.containsKey("channelsInAutoCalcSingleSpeedInterval"))
									tunnel.put("channelsInAutoCalcSingleSpeedInterval", "0");
								if(!tunnel.containsKey("channelsInAutoIntervalTime"))
									tunnel.put("channelsInAutoIntervalTime", "5000");
							}
							while(tunnel.getProperty("kill", "false").equals("false") && !monitor.containsKey("kill"))
							{
								try
								{
									long start = System.currentTimeMillis();
									Chunk chunk = parseChunk(in);
									// Null means the response ended; leave the inner loop and
									// reconnect.
									if(chunk == null)
										break;
									if(chunk.isCommand())
										System.out.println(new Date()+ ":Got Chunk Command:" + chunk.getCommand());
									if(chunk.isCommand() && chunk.getCommand().startsWith("CLOSE:"))
										monitor.put("kill", "true");
									
									// The reading side passes no queue; its log line does not use
									// one.
									calcAutoChannels(start, null, chunk, chunk.b, false);
									
								}
								catch(SocketTimeoutException e) 
								{
									// read timed out, keep waiting on this channel
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							syncUp();
							syncUpRemote();
						}
						finally
						{
							if(urlc != null)
								urlc.disconnect();
						}
						Thread.sleep(1000);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs for every thread, including surplus ones that never registered; removing
			// "thread" stops kill from waiting on it.
			writingChannels.remove(monitor);
			readingChannels.remove(monitor);
			monitor.remove("thread");
		}
	}
	/**
	 * Adds the chunk size to the byte count. When the interval has passed (5000 ms at first, 1000
	 * ms after the fifth), it takes per-channel bytes per ms. The first two intervals set the
	 * baseline and later ones keep the maximum. From the second interval on, a rate above half the
	 * best adds channels. For example, 1,000,000 bytes in 5000 ms on 4 channels is 50; with a best
	 * of 80, 50 > 40, so 4 becomes 9.
	 */
	private void calcAutoChannels(long start, Vector tempQueue, Chunk chunk, byte[] b, boolean writing)
	{
		synchronized (calcLock)
		{
			ChunkOrderer orderedChunks = null;
			Properties tempController = (Properties)tunnelControllers.get(new StringBuffer().append(chunk.id).toString());
			if(tempController != null)
				orderedChunks = (ChunkOrderer)tempController.get("orderedChunks");
			if(writing && tunnel.getProperty("channelsOutAuto", "false").equals("true"))
			{
				try
				{
					tunnel.put("channelsOutAutoCalcCurrentBytes", new StringBuffer().append(Long.parseLong(tunnel.getProperty("channelsOutAutoCalcCurrentBytes")) + b.length).toString());
					float elapsedTime = System.currentTimeMillis() - Long.parseLong(tunnel.getProperty("channelsOutAutoCalcStart", "0"));
					// Throws if the counters were never set, caught below; the writer sets them
					// before its first call.
					if(elapsedTime > Integer.parseInt(tunnel.getProperty("channelsOutAutoIntervalTime")))
					{
						tunnel.put("channelsOutAutoCalcSingleSpeedInterval", new StringBuffer().append(Integer.parseInt(tunnel.getProperty("channelsOutAutoCalcSingleSpeedInterval"))+1).toString());
						if(Integer.parseInt(tunnel.getProperty("channelsOutAutoCalcSingleSpeedInterval")) > 4)
						{
							tunnel.put("channelsOutAutoIntervalTime", "1000");
						}
						float bytesPerInterval = ((Float.parseFloat(tunnel.getProperty("channelsOutAutoCalcCurrentBytes")) / channelsOut) / elapsedTime);
						if(Integer.parseInt(tunnel.getProperty("channelsOutAutoCalcSingleSpeedInterval")) <= 2)
							tunnel.put("channelsOutAutoCalcSingleSpeed", new StringBuffer().append((long)bytesPerInterval).toString());
						System.out.println(new Date()+ " | channelsOutAutoCalcSingleSpeedKbyte:" + tunnel.getProperty("channelsOutAutoCalcSingleSpeed") + ", channelsOut:" + channelsOut + ", channelsOutAutoCalcCurrentBytes:" + tunnel.getProperty("channelsOutAutoCalcCurrentBytes") + ", KbytesPerInterval:" + bytesPerInterval + ", KbytesNeededPerChannel:" + (Float.parseFloat(tunnel.getProperty("channelsOutAutoCalcSingleSpeed")) * percentagePerChannel) + ", elapsedTimeMs:" + elapsedTime + ", tempQueueSize:" + tempQueue.size() + ", lastChunkTimeMs:" + (System.currentTimeMillis() - start) + (orderedChunks == null ? "" : ", orderedChunks:" + orderedChunks.orderedChunks.size() + ", orderedChunks.minNum:" + orderedChunks.minNum));
						
						if(bytesPerInterval > Float.parseFloat(tunnel.getProperty("channelsOutAutoCalcSingleSpeed")))
							tunnel.put("channelsOutAutoCalcSingleSpeed", new StringBuffer().append((long)bytesPerInterval).toString());
						
						if(Float.parseFloat(tunnel.getProperty("channelsOutAutoCalcSingleSpeed")) > 0 && bytesPerInterval > (Float.parseFloat(tunnel.getProperty("channelsOutAutoCalcSingleSpeed")) * percentagePerChannel)
								&& Integer.parseInt(tunnel.getProperty("channelsOutAutoCalcSingleSpeedInterval")) >= 2)
						{
							// Steps of 5, then 2, then 1 as the count grows; the balancer clamps
							// the result to the maximum.
							if(channelsOut < 20)
								channelsOut += 5;
							else if(channelsOut < 40)
								channelsOut += 2;
							else
								channelsOut += 1;
						}
						// Resetting the count and start time begins the next interval.
						tunnel.put("channelsOutAutoCalcCurrentBytes", "0");
						tunnel.put("channelsOutAutoCalcStart", new StringBuffer().append(System.currentTimeMillis()).toString());
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(!writing && tunnel.getProperty("channelsInAuto", "false").equals("true"))
			{
				try
				{
					tunnel.put("channelsInAutoCalcCurrentBytes", new StringBuffer().append(Long.parseLong(tunnel.getProperty("channelsInAutoCalcCurrentBytes")) + b.length).toString());
					float elapsedTime = System.currentTimeMillis() - Long.parseLong(tunnel.getProperty("channelsInAutoCalcStart", "0"));
					if(elapsedTime > Integer.parseInt(tunnel.getProperty("channelsInAutoIntervalTime")))
					{
						tunnel.put("channelsInAutoCalcSingleSpeedInterval", new StringBuffer().append(Integer.parseInt(tunnel.getProperty("channelsInAutoCalcSingleSpeedInterval"))+1).toString());
						if(Integer.parseInt(tunnel.getProperty("channelsInAutoCalcSingleSpeedInterval")) > 4)
							tunnel.put("channelsInAutoIntervalTime", "1000");
						float bytesPerInterval = ((Float.parseFloat(tunnel.getProperty("channelsInAutoCalcCurrentBytes")) / channelsIn) / elapsedTime);
						if(Integer.parseInt(tunnel.getProperty("channelsInAutoCalcSingleSpeedInterval")) <= 2)
							tunnel.put("channelsInAutoCalcSingleSpeed", new StringBuffer().append((long)bytesPerInterval).toString());
						System.out.println(new Date()+ " | channelsInAutoCalcSingleSpeedKbyte:" + tunnel.getProperty("channelsInAutoCalcSingleSpeed") + ", channelsIn:" + channelsIn + ", channelsInAutoCalcCurrentBytes:" + tunnel.getProperty("channelsInAutoCalcCurrentBytes") + ", KbytesPerInterval:" + bytesPerInterval + ", KbytesNeededPerChannel:" + (Float.parseFloat(tunnel.getProperty("channelsInAutoCalcSingleSpeed")) * percentagePerChannel) + ", elapsedTimeMs:" + elapsedTime + ", lastChunkTimeMs:" + (System.currentTimeMillis() - start) + (orderedChunks == null ? "" : ", orderedChunks:" + orderedChunks.orderedChunks.size() + ", orderedChunks.minNum:" + orderedChunks.minNum));
						if(bytesPerInterval > Float.parseFloat(tunnel.getProperty("channelsInAutoCalcSingleSpeed")))
							tunnel.put("channelsInAutoCalcSingleSpeed", new StringBuffer().append((long)bytesPerInterval).toString());
						if(Float.parseFloat(tunnel.getProperty("channelsInAutoCalcSingleSpeed")) > 0 && bytesPerInterval > (Float.parseFloat(tunnel.getProperty("channelsInAutoCalcSingleSpeed")) * percentagePerChannel)
								&& Integer.parseInt(tunnel.getProperty("channelsInAutoCalcSingleSpeedInterval")) >= 2)
						{
							if(channelsIn < 20)
								channelsIn += 5;
							else if(channelsIn < 40)
								channelsIn += 2;
							else
								channelsIn += 1;
						}
						tunnel.put("channelsInAutoCalcCurrentBytes", "0");
						tunnel.put("channelsInAutoCalcStart", new StringBuffer().append(System.currentTimeMillis()).toString());
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}		
	}
	/**
	 * Shows the dialog on its own thread so it does not hold up the caller. The caller then
	 * blocks, polling every second until the tunnel's "active" flag is no longer "true", as after
	 * kill.
	 */
	public void doErrorKill() throws Exception
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(null, "The tunnel connection has failed, or the server has been restarted.\r\nYou must restart the tunnel, or refresh the page.");
			}
		}).start();
		while(tunnel.getProperty("active", "true").equals("true"))
			Thread.sleep(1000);
	}
}
