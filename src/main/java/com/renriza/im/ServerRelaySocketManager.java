/*
 * Runs one audio or video relay channel through ConnectionManager. start opens the channel in a
 * background task; on success it starts a polling thread and a keep-alive timer, then reports the
 * result to the listener. The thread repeatedly requests a refresh and forwards payloads from ACK
 * responses to the listener. It ends after ten consecutive failures or when stop clears m_running.
 * stop closes the channel first, then cancels the timer and waits for the thread.
 */
package com.renriza.im;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.sysalor.cxs.net.CXC_CommandItem;
import com.renriza.mobilesdk.LogUtils;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ServerRelaySocketManager {

	protected boolean m_isForVideo = true;
	protected ServerRelayListener m_serverRelayListener = null;
	
	/**
	 * Written by caller threads and by the refresh thread, and read by the loop, hence volatile.
	 */
	protected volatile boolean m_running = false;
	protected Thread m_avRefreshThread = null;
	/**
	 * The first keep-alive goes out 60 s after the timer starts, then one every 60 s.
	 */
	protected static final int KEEP_ALIVE_EVERY_MS = 60000;   //once per min
	protected Timer m_avKeepAliveTimer = null;
	
	public ServerRelaySocketManager(boolean isForVideo, ServerRelayListener serverRelayListener) {
		m_isForVideo = isForVideo;
		m_serverRelayListener = serverRelayListener;
	}
	
	protected void startAVKeepAliveTimer() {
		stopAVKeepAliveTimer();   //stop first to make sure not duplicated
		
		TimerTask keepAliveTask = new TimerTask() {
			public void run() {
				
				if (ConnectionManager.getInstance() != null) {
					long curTime = System.currentTimeMillis();
					LogUtils.println((m_isForVideo? "Video":"Audio") + "ServerRelaySocketManager keepalive, curent: " + curTime);					
					// Passes 3 for video and 2 for audio; the tick is skipped while no
					// ConnectionManager exists.
					ConnectionManager.getInstance().sendKeepSocketAlive(m_isForVideo? 3: 2);
				}
			}
		};
		
		m_avKeepAliveTimer = new Timer();
		m_avKeepAliveTimer.scheduleAtFixedRate(keepAliveTask, KEEP_ALIVE_EVERY_MS, KEEP_ALIVE_EVERY_MS);
	}

	/**
	 * Reached from the refresh thread and from stopAVRefreshThread; the lock keeps the null check
	 * and the clear together.
	 */
	protected synchronized void stopAVKeepAliveTimer() {
		if (m_avKeepAliveTimer != null) {
			m_avKeepAliveTimer.cancel();
			m_avKeepAliveTimer = null;
		}

	}
	
	protected void startAVRefreshThread() {
		
		// When the loop ends on its own, m_avRefreshThread stays set, so stopAVRefreshThread must
		// run before another start.
		if (m_running || m_avRefreshThread != null || ContactManager.getInstance() == null || (ContactManager.getInstance().isDevice())) {
			return;
		}
	
		try {
			m_running = true;
			m_avRefreshThread = new Thread(new Runnable() {

				// consecutive failed refreshes; the loop stops after 10
				private int _failCount = 0;
				@Override
				public void run() {
					LogUtils.println((m_isForVideo? "Video":"Audio") + "ServerRelaySocketManager::run() - start");
					
					while (m_running) {
						Vector<CXC_CommandItem> resVect = null;
						
						if (ConnectionManager.getInstance() != null) {							
							// With no ConnectionManager, resVect stays null, which counts as a
							// failure.
							resVect = m_isForVideo ? ConnectionManager.getInstance().sendVideoRefreshWait() : ConnectionManager.getInstance().sendAudioRefreshWait();
						}
						
						if (handleAVResponse(resVect)) {
							_failCount = 0;
						}
						else {
							_failCount++;
						}
						
						// E.g. nine failures followed by a success reset the count to 0; ten in a
						// row stop the loop and the timer.
						if (_failCount >= 10) {
							m_running = false;
							stopAVKeepAliveTimer();
						}
					}
					
					
					LogUtils.println((m_isForVideo? "Video":"Audio") + "ServerRelaySocketManager::run() - ended");
				}
			}, m_isForVideo? "VideoRefreshThread" : "AudioRefreshThread");
			m_avRefreshThread.start();
			startAVKeepAliveTimer();
			
		}
		catch(Exception e) {
			LogUtils.println((m_isForVideo? "Video":"Audio") + "ServerRelaySocketManager startAVRefreshThread failed: " + e);
		}
	}
	
	protected void stopAVRefreshThread() {
		m_running = false;
		stopAVKeepAliveTimer();
	
		if (m_avRefreshThread != null) {
			try {
				// join(0) waits with no time limit, so this blocks until the current refresh
				// returns; an interrupt leaves the thread referenced.
				m_avRefreshThread.join(0);
				m_avRefreshThread = null;
			}
			catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Returns true only when the vector is non-empty and its first item's toString is "ACK"; later
	 * items of type 3 or 4 go to the listener. Forwarding stops early once m_running is false, and
	 * the result is still true. Any exception, including one thrown by the listener, yields false.
	 */
	protected boolean handleAVResponse(Vector<CXC_CommandItem> resultVect) {
		
		if (resultVect == null) {
			return false;
		}
		
		try {
			Enumeration<CXC_CommandItem> iter = resultVect.elements();
			
			// check header -- must exist
			if (!iter.hasMoreElements()) {
				return false;
			}
			
			// check header -- must be ACK
			CXC_CommandItem header = iter.nextElement();
			if (header != null && header.toString().equals("ACK"))
			{
				while (m_running && iter.hasMoreElements())
				{
					// check body: only items of type 3 or 4 are passed to the listener
					CXC_CommandItem item = iter.nextElement();
					if (item.getType() == 3 || item.getType() == 4) {
						if (m_serverRelayListener != null) {
							m_serverRelayListener.serverRelayReceived(item.getDataBuf());
						}
					}
				}
				return true;
			}
		}
		catch (Exception e) { }

		return false;
	}
	
	@SuppressLint("NewApi")
	public void start(final String user, final String token)
	{
		try
		{
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return connectComm(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				handleConnResult(result);
			}

			protected Boolean connectComm(Void... params) {
				ConnectionManager cm = ConnectionManager.getInstance();
				if (cm == null) {
					return false;
				}
				return m_isForVideo? cm.setCommVideo(user, token) : cm.setCommAudio(user, token);
			}

			protected void handleConnResult(Boolean result) {
				if (result) {
					startAVRefreshThread();
				}
				
				if (m_serverRelayListener != null) {
					m_serverRelayListener.handleServerRelayConnResult(result);
				}
			}
		};
		// From API 11 the task runs on the thread pool instead of the serial default executor.
		// onPostExecute, and with it the listener callback, runs on the main thread. Exceptions
		// here are swallowed, and the listener is not called.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
		}
		catch(Exception e) {
		}
	}
	
	public void stop()
	{
		LogUtils.println((m_isForVideo? "Video":"Audio") + "ServerRelaySocketManager::stop -1");
		// The channel is closed before stopAVRefreshThread, whose join has no timeout.
		if (ConnectionManager.getInstance() != null) {
			if (m_isForVideo) {
				ConnectionManager.getInstance().deleteCommVideo(true);
			}
			else {
				ConnectionManager.getInstance().deleteCommAudio(true);
			}
		}
		
		
		LogUtils.println((m_isForVideo? "Video":"Audio") + "ServerRelaySocketManager::stop -2");
		stopAVRefreshThread();
		LogUtils.println((m_isForVideo? "Video":"Audio") + "ServerRelaySocketManager::stopped");
	}
}
