/*
 * Manages up to 100 TCP connections keyed by a decimal index string, each with its own queue of
 * outgoing and incoming byte arrays. create opens a socket, stores it under the index and starts a
 * ReceiveThread that puts each read into that index's RecvData, which callers drain with
 * GetQueue_recv. Callers queue outgoing data with SetQueue_send; one SendThread, started by the
 * no-argument constructor, polls every 100 ms and writes the queued arrays for indices that are
 * running and not disconnected. The int flag arrays gate both threads, and doSocketIsClosed sets
 * the disconnect state when a read or write fails or the peer closes.
 */
package net.calleto.common;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocketClient {
    /**
     * Largest chunk a single read can return, so each received array holds at most this many
     * bytes.
     */
    private final int RECV_BUFFER_SIZE = 1024;
    /**
     * Indexed by Integer.parseInt of the socket index, as are the two arrays below, so an index
     * must be a decimal string from 0 to 99 or calls throw; 1 means start has launched a
     * ReceiveThread and the socket has not been closed since.
     */
    int[] isRunning = new int[100];
    /**
     * 1 from doSocketIsClosed until start resets it; while 1, the ReceiveThread loop ends and
     * SendThread skips the index.
     */
    int[] disConnect = new int[100];
    /**
     * Set to 1 together with disConnect the first time doSocketIsClosed marks an index.
     */
    int[] notifyDisConnect = new int[100];

    private HashMap<String,Socket> socket_queue;
    private HashMap<String,RecvData> queue_recv;
    // Concurrent, because callers queue sends while the SendThread iterates it.
    private ConcurrentHashMap<String,SendData> queue_send;
    /**
     * Output streams created lazily by SendThread and reused for later writes; doSocketIsClosed
     * closes and drops them.
     */
    private HashMap<String,DataOutputStream> queue_oos;
    /**
     * Starts the single SendThread, so queued sends are written only for clients built with this
     * constructor.
     */
    public SocketClient()
    {
    	socket_queue = new HashMap<String,Socket>();
    	queue_recv = new HashMap<String,RecvData>();
	    queue_send = new ConcurrentHashMap<String,SendData>();
	    queue_oos= new HashMap<String,DataOutputStream>();
    	new SendThread().start();
    }

    /**
     * Builds the same empty maps as the no-argument constructor but starts no SendThread.
     */
    public SocketClient(int token, String host, int port) {
    	socket_queue = new HashMap<String,Socket>();
    	queue_recv = new HashMap<String,RecvData>();
	    queue_send = new ConcurrentHashMap<String,SendData>();
	    queue_oos= new HashMap<String,DataOutputStream>();
    }

    /**
     * Returns 1 once the socket connects and its ReceiveThread starts, 0 if the index is already
     * running or connecting throws. For example, a second create("3", ...) while isRunning[3] is 1
     * returns 0 without connecting; after a disconnect isRunning[3] is 0 again and the new socket
     * replaces the old map entry.
     */
    public int  create(String socketIndex,String host,int port) {
        int createResult = 0;

        if(isRunning[Integer.parseInt(socketIndex)] != 1)
        {
	    	try
	    	{
	    		Log.e("java socket", "host"  + host);
	    		// The Socket constructor connects on the calling thread and blocks until the
	    		// connection succeeds or fails.
	    		Socket _socket = new Socket(host, port);
		        socket_queue.put(socketIndex, _socket);
		        isRunning[Integer.parseInt(socketIndex)] = 0;
		        createResult =  1;
		        start(socketIndex);
	    	} catch (Exception e)
	        	{
				  e.printStackTrace();
	    		}
		} else {
			createResult =  0;
		}

		return createResult;
	}

    /**
     * Resetting disConnect to 0 lets the new ReceiveThread loop and lets SendThread resume writing
     * queued data for this index.
     */
    public void start(String socketIndex) throws Exception {
    	Log.e("java socket", "start socket , index=" + socketIndex);
        isRunning[Integer.parseInt(socketIndex)] = 1;
        disConnect[Integer.parseInt(socketIndex)] = 0;

        new ReceiveThread(socketIndex).start();
    }

    /**
     * Closes and forgets the socket. A ReceiveThread blocked in read on it then gets an exception
     * and calls doSocketIsClosed, which sets disConnect and notifyDisConnect to 1 and ends that
     * thread; the queue_oos stream is closed only there.
     */
    public void socketClose(String socketIndex)
    {
    	Socket _socket = getSocket(socketIndex);
    	
    	if(_socket != null)
    	{
    		try {
    			_socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket_queue.remove(socketIndex);
			isRunning[Integer.parseInt(socketIndex)] = 0;
			disConnect[Integer.parseInt(socketIndex)] = 0;
    	}
    }

    class SendThread extends Thread
    {
    	private String socketIndex = "";
        public SendThread(){
        	Log.e("java socket", "new SendThread");
        }
        /**
         * Each pass visits every index with queued data, drains its queue oldest first if the
         * index is running and not disconnected, then sleeps 100 ms; data for other indices stays
         * queued until they run.
         */
        public void run() {
            while (true) {
                try {
                	Iterator iter = queue_send.entrySet().iterator();
                	while(iter.hasNext())
                	{
                		Map.Entry entry = (Map.Entry) iter.next();
                		socketIndex = (String) entry.getKey();
                		
                		Socket _socket = getSocket(socketIndex);
                		
                		if(isRunning[Integer.parseInt(socketIndex)] == 1 && disConnect[Integer.parseInt(socketIndex)] != 1 && !socketIndex.equals(""))
                		{
                			DataOutputStream oos;
                			byte[] bytes;
                			while((bytes = getSend(socketIndex)) != null)
                			{
                				// The stream is wrapped once per index and reused until
                				// doSocketIsClosed drops it.
                				if(queue_oos.get(socketIndex)==null)
                					queue_oos.put(socketIndex, new DataOutputStream(_socket.getOutputStream()));
                				
    	            	    	oos = queue_oos.get(socketIndex);
    	            	    	oos.write(bytes);
    	            	    	oos.flush();
                			}
                			
                		}
                	}
                	
                    Thread.sleep(100);
                } catch (Exception e) {
                	// socketIndex still holds the last index visited, so only that connection is
                	// marked closed. It is "" until the first index is visited.
                	if(!socketIndex.equals(""))
                		doSocketIsClosed(socketIndex);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Removes and returns the oldest queued array for the index, or null when nothing was ever
         * queued or the queue is empty.
         */
        public byte[] getSend(String index) throws InterruptedException {
        	  byte[] buf = null;

              SendData sd = queue_send.get(index);
              if (sd == null)
                  buf = null;
              else {
                  buf = sd.getData(0);
              }

              return buf;
          
        }
    }

    /**
     * Appends buf to the index's send queue, creating the queue on first use; the array is stored,
     * not copied, so changes the caller makes before SendThread writes it are sent.
     */
    public void SetQueue_send(String sessionIndex,byte[] buf)
    {
    	SendData sd = queue_send.get(sessionIndex);
		if(sd==null)
		{
			queue_send.put(sessionIndex, new SendData());
			sd=queue_send.get(sessionIndex);
		}
		sd.SetData(buf);
    }

    /**
     * Called by ReceiveThread with each chunk it reads; creates the index's queue on first use.
     */
    public void SetQueue_recv(String sessionIndex,byte[] buf)
    {
    	RecvData sd = queue_recv.get(sessionIndex);
		if(sd==null)
		{
			queue_recv.put(sessionIndex, new RecvData());
			sd=queue_recv.get(sessionIndex);
		}
		sd.SetData(buf);
    }

 /**
  * Returns and removes the oldest received chunk, or null if none is waiting. Chunks follow read
  * boundaries, not message boundaries: 3000 bytes sent at once may come back as several arrays of
  * up to 1024 bytes each.
  */
 public byte[] GetQueue_recv(String sessionIndex){
	   	byte[] res = null;
	   	
    	RecvData sd = queue_recv.get(sessionIndex);
		if(sd!=null)
		{
			res = sd.getData(0);
		}
      
		return res;
    }

    /**
     * Returns false once socketClose or doSocketIsClosed has removed the socket; isConnected alone
     * stays true after a socket has ever connected.
     */
    public boolean checkSocketConnected(String socketIndex) {
        Socket _socket = getSocket(socketIndex);
        
        return _socket == null ? false : _socket.isConnected();
    }

    /**
     * The output stream is closed on every call, but the flags are set and the socket closed only
     * on the first call after start; later calls leave them unchanged.
     */
    public void doSocketIsClosed(String socketIndex)
    {
    	try {
    		if(queue_oos.get(socketIndex)!=null){
        		queue_oos.get(socketIndex).close();
        		queue_oos.remove(socketIndex);
    		}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    	
		if(disConnect[Integer.parseInt(socketIndex)] != 1){
			disConnect[Integer.parseInt(socketIndex)] = 1;          			 
			notifyDisConnect[Integer.parseInt(socketIndex)] = 1;
    	
	    	Socket _socket = getSocket(socketIndex);
	    	     	
	    	if(_socket != null)
	        {
	    		try {
	    			_socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            socket_queue.remove(socketIndex);
	        	isRunning[Integer.parseInt(socketIndex)] = 0;
		    }
		}
    }

    public Socket getSocket(String socketIndex)
    {
    	return socket_queue.get(socketIndex);
    }

    class ReceiveThread extends Thread {
    	
    	private String socketIndex = "";
    	private DataInputStream dis = null;
    	private int run = 1;
        public ReceiveThread(String socketIndex){
        	Log.e("crate recv thread", socketIndex);
            this.socketIndex = socketIndex;
        }
        
        public void run()
        {
 		    // Loops until disConnect is set for the index, each pass blocking in read. End of
 		    // stream or any exception, including a missing socket, goes through doSocketIsClosed,
 		    // which leaves disConnect at 1 and so ends the loop.
 		    while (run == 1 && disConnect[Integer.parseInt(socketIndex)] != 1) 
 		    {
 		        try {
 		        	Socket _socket = getSocket(socketIndex);
 		        	
 		            // The input stream is wrapped once and kept for the life of the thread.
 		            if (dis == null)
 		            	dis = new DataInputStream(_socket.getInputStream());
 		            byte[] bytes = new byte[RECV_BUFFER_SIZE];  
                    int len = dis.read(bytes);  
                    if(len>0){
                    	// Copies exactly len bytes so the queued array has no unused tail; a read
                    	// of 300 bytes queues a 300-byte array.
                    	byte[] newBytes = new byte[len];
                    	for(int i=0;i<len;i++)
                    		newBytes[i] = bytes[i];
                    	
                    	SetQueue_recv(socketIndex,newBytes);
                    } else if (len < 0) {
                    	// peer closed the connection
                    	doSocketIsClosed(socketIndex);
                    }
 		            System.out.println("revvv");                        
 		        } catch (Exception e) {
 		            e.printStackTrace();
 		            doSocketIsClosed(socketIndex);
 		        }
 		    }
 		    
 		    Log.e("java socket error", "exit ReceiveThread, index :" + socketIndex);
         }
    }

    /**
     * FIFO of byte arrays to send; every instance locks on SendData.class, so the queues for all
     * indices share one lock.
     */
    public class SendData
    {
    	 ArrayList<byte[]> data;
    	
    	public SendData()
    	{
    		data = new ArrayList<byte[]>();
    	}
    	
    	public void SetData(byte[] buf) {
        	synchronized(SendData.class)
        	{
        		data.add(buf);
        	}
        }
    	public int size() {
        	int res = 0;
        	return res;
        }
    	
    	public void remove(int index) {
        	synchronized(SendData.class)
        	{
        		if (data.size() != 0)
                    data.remove(index);
        	}
        }
    	
        /**
         * Removes and returns the element at index, or null when the queue is empty; callers pass
         * 0 to take the oldest, and an index past the end throws.
         */
        public byte[] getData(int index) {
        	byte[] res = null;
        	synchronized(SendData.class)
        	{
        		if (data.size() == 0) {
        			res = null;
                } else {
                	res = data.get(index);
                	
                	data.remove(index);
                }
        	}
        	return res;
        }
        
        public void removeAll() {
        	synchronized(SendData.class)
        	{
        		if (data.size() != 0)
                    data.clear();
        	}
        }
    }
    
    /**
     * Same FIFO for received chunks, locked on RecvData.class across all instances.
     */
    public class RecvData
    {
    	ArrayList<byte[]> data = new ArrayList<byte[]>();
    	
    	public void SetData(byte[] buf) {
        	synchronized(RecvData.class)
        	{
        		data.add(buf);
        	}
        }
    	
    	public void remove(int index) {
        	synchronized(RecvData.class)
        	{
        		if (data.size() != 0)
                    data.remove(index);
        	}
        }
    	
        public byte[] getData(int index) {
        	byte[] res = null;
        	synchronized(RecvData.class)
        	{
        		if (data.size() != 0) {
        			res = data.get(index);
        			
                	data.remove(index);
                }
        	}
        	return res;
        }
        
        public void removeAll() {
        	synchronized(RecvData.class)
        	{
        		if (data.size() != 0)
                    data.clear();
        	}
        }
    }
}
