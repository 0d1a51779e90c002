/*
 * Scans an IPv4 range for live hosts on a thread pool, fills each hit with names, MAC, vendor and
 * device type, and publishes it as progress. doInBackground queues one HostProbeTask per address,
 * either alternating outward from baseIp or in sequence, then shuts the pool down and waits for
 * it. When ActivityDiscovery.initialized is set and the scan is neither local nor a custom range,
 * it repeats the pass extraStepFactor times. Each probe tries quick checks in turn and hands
 * either a HostBean or an IP-only placeholder to handleHostFound. seenHosts, shared by every
 * thread, stops an address from being probed or reported again once it has been found.
 */
package com.valvania.lan.scanner.main;

import android.os.Build;
import android.util.Log;

import com.valvania.lan.scanner.R;
import com.valvania.lan.scanner.network.HostBean;
import com.valvania.lan.scanner.network.IpAddressUtils;
import com.valvania.lan.scanner.network.PingProber;
import com.valvania.lan.scanner.network.RateControl;
import com.valvania.lan.scanner.network.VendorLookup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

public class SubnetScanTask extends AbstractDiscoveryTask {

	/**
	 * Ports tried in this order for local scans, each with a 1000 ms connect timeout, and the
	 * first that accepts marks the host found. Because the field is static, setTcpPorts changes
	 * the ports for every instance.
	 */
	private static int[] tcpPorts = {139, 22, 443, 23, 25, 21};
	/**
	 * Port tried first on non-local scans, with a 50 ms connect timeout, before the MAC lookup.
	 */
	private static int[] fastPorts = {22};
	/**
	 * Static. scanMode 1 turns it on and the constructor never turns it off, so it stays on for
	 * later instances until setUsePingFallback changes it.
	 */
	private static boolean usePingFallback = false ;

	private String logTag = "DefaultDiscovery";
	private boolean debug = false;


	/**
	 * Passed to awaitTermination with TimeUnit.SECONDS, so each pass waits up to 5000 seconds for
	 * its probes.
	 */
	private int timeoutSeconds = 5000;

	/**
	 * Size of each pass's thread pool. scanMode 2 keeps it at 1.
	 */
	private int threadCount= 1;
	/**
	 * Divisor for rate adaptation. With 2, a probe adapts the rate whenever hostsDone is odd.
	 */
	private int rateInterval=2;
	/**
	 * A value of 1 queues the next address below the base and 2 the next one above. The scan loop
	 * flips it after each queue.
	 */
	private int scanDirection = 2;

	/**
	 * Holds the addresses already reported as found. It is read and written by the pool threads
	 * and checked before queueing, probing and publishing, so every access is synchronized.
	 */
	private List<String> seenHosts = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Shared by every probe thread. Each probe aims targetHost at the gateway, and a hit re-aims
	 * it at the host that answered before adapting.
	 */
	private RateControl mRateControl = new RateControl();
	private boolean adaptiveRate;
	private ExecutorService executor;

	private HostScan hostScanner;

	private boolean localScan;

	/**
	 * Clears earlier results and the done counter, then sizes the pool. In scanMode 1 the size is
	 * cidr - 14 with a floor of 2, so a /24 gets 10 threads and a /15 gets 2.
	 */
	public SubnetScanTask(ActivityDiscovery discovery, int scanMode, boolean localScan) {
		super(discovery);

		this.hasExtraSteps =  ActivityDiscovery.initialized;
		this.extraStepFactor = ActivityDiscovery.scanMode;
		this.localScan = localScan;

		this.seenHosts.clear();
		hostsDone = 0;
		switch (scanMode) {
		case 1:
			usePingFallback = true;
			timeoutSeconds = 5000;
			threadCount = ((discovery.net.cidr-14)>=2 ? (discovery.net.cidr-14) : 2);
			break;
		case 2:
			
			break;
		default:
			threadCount = ((discovery.net.cidr-14)>=2 ? (discovery.net.cidr-14) : 2);
			// Replaces the prefix-based size computed just above, so modes other than 1 and 2 use
			// 16 threads.
			threadCount = 16;
			timeoutSeconds = 5000;
			break;
		}
		this.hostScanner = new HostScan();

	}
	/**
	 * Runs the system ping with three echoes one second apart and a two-second wait, reads all of
	 * its standard output and returns it. On any exception it returns the empty string.
	 */
	public static String pingHost(String host) {
		String str = "";
		try {
			Process p = Runtime.getRuntime().exec("/system/bin/ping -i 1 -c 3 -W 2 " + host);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

			char chunk[] = new char[4096];
			StringBuffer buffer = new StringBuffer();
			int read;
			while ((read = stdInput.read(chunk)) > 0) {
				buffer.append(chunk, 0, read);
			}
			stdInput.close();
			p.waitFor();
			str = buffer.toString();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Submits one probe unless the address was already reported or the pool has been shut down, as
	 * onCancelled does.
	 */
	private void queueAddress(long ip) {		
		final String host = IpAddressUtils.longToIp(ip);
		try{
			if (seenHosts.contains(host)) {
				return;
			}
		}
		catch(ArrayIndexOutOfBoundsException ea)
		{
			if(debug)
				ea.printStackTrace();
		}
		if (executor.isShutdown()) {	
		} else {
			executor.execute(new HostProbeTask(IpAddressUtils.longToIp(ip)));

		}
	}

	/**
	 * Receives every probe outcome. Each call first counts toward hostsDone, which paces rate
	 * adaptation, and only then are nulls and duplicates dropped.
	 */
	private void handleHostFound(HostBean result) {
		if (isCancelled()) {
			return;
		}
		synchronized (this) {
			hostsDone++;
		}

		if (result == null) {
			return;
		}
		try{
			if (seenHosts.contains(result.ipAddress)) {
				return;
			}
		}
		catch(ArrayIndexOutOfBoundsException ea)
		{
			if(debug)
				ea.printStackTrace();
		}

		// An empty MAC marks an IP-only placeholder. It is published but not recorded in
		// seenHosts, so a later pass still probes that address.
		if(result.hardwareAddress != null && result.hardwareAddress.equalsIgnoreCase("")){
			this.publishProgress(result);
			return;
		}

		// Recorded before the slow name lookups below, so probes of this address that start from
		// now on stop at their seenHosts check.
		seenHosts.add(result.ipAddress);
		result.alive  = 1;
		ActivityDiscovery discovery = discoveryRef != null ? discoveryRef.get() : null;
		if ( discovery != null) {
			//netbios name might not be the pc name - get the pc name 

			try {
				result.pcName = hostScanner.gethostnamenew(result.ipAddress);
			} catch (Exception e) {
				if(debug){
					e.printStackTrace();
				}
			}

			// Prefers the canonical name. If reverse lookup returns only the IP text, it tries
			// getHostName, and hostname is set only when some name differs from the address.
			try {				
				String ipcanonical=InetAddress.getByName(result.ipAddress).getCanonicalHostName();
				if (ipcanonical.equalsIgnoreCase(result.ipAddress))
				{
					ipcanonical=InetAddress.getByName(result.ipAddress).getHostName();
					if (ipcanonical.equalsIgnoreCase(result.ipAddress))
					{
					}else
						result.hostname=ipcanonical;
				}else
					result.hostname=ipcanonical;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			if(debug)
				Log.i(logTag, "NETBIOS-> "+ result.ipAddress+":"+result.pcName +", pcname:"+result.hostname);
			// The gateway gets hostType 0 and its MAC is stored on the network info. The device's
			// own address gets hostType 2, and the interface MAC replaces whatever the lookup
			// found.
			if (discovery.net.gatewayIp.equals(result.ipAddress)) {
				result.hostType = 0;
				discovery.net.gatewayMac = result.hardwareAddress;
			}
			if (discovery.net.ipAddress.equals(result.ipAddress))
			{// Override with better information
				result.hostType= 2;
				result.hardwareAddress= ActivityDiscovery.getInterfaceMac(discovery.net.intf);
			}
			
			result.ssid = discovery.net.ssid;
			
			if(result.ssid.equalsIgnoreCase("<unknown ssid>"))
				result.ssid="";

			// An all-zero MAC means no hardware address was found. The lookup is tried once more,
			// using a different method from API level Q onward.
			if("00:00:00:00:00:00".equals(result.hardwareAddress)){
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
					result.hardwareAddress = VendorLookup.getHardwareAddressForQ(result.ipAddress);
				else
					result.hardwareAddress = VendorLookup.getHardwareAddress(result.ipAddress);
				if(debug)
					Log.d(logTag, "HW:"+result.hardwareAddress);
				// A MAC that is still missing on a scan that is neither local nor custom withdraws
				// the host and publishes an IP-only placeholder instead.
				if( ("00:00:00:00:00:00".equals(result.hardwareAddress)) && (!this.localScan)  && (!ActivityDiscovery.prefs.getBoolean("ip_custom", false)) ) {{
					if(debug)
						Log.d(logTag, "Local scan with no MAC:"+result.ipAddress);
					// Like any placeholder, it leaves the address unrecorded for a later pass.
					seenHosts.remove(result.ipAddress);
					HostBean onlyip = new HostBean();
					onlyip.ipAddress = result.ipAddress;
					onlyip.hardwareAddress = "";
					this.publishProgress(onlyip);
					return;
				}

				}
			}
			result.nicVendor = VendorLookup.lookupVendor(result.hardwareAddress);
			try{
			result.deviceTypeName = ActivityDiscovery.deviceTypeNames[result.deviceTypeIndex];
			} catch(NumberFormatException e){
				result.deviceTypeName = discovery.getApplicationContext().getResources().getString(R.string.net_mode_unknown);
			}

			// Clamps the value so that a reply under one millisecond reports 1 ms rather than 0.
			if (result.responseTime < 1) result.responseTime = 1;
			
		}

		this.publishProgress(result);

	}

	public static void setUsePingFallback(boolean usePingFallback) {
		SubnetScanTask.usePingFallback = usePingFallback;
	}

	public static void setTcpPorts(int[] tcpPorts) {
		SubnetScanTask.tcpPorts = new int[tcpPorts.length];
		for(int i=0; i<tcpPorts.length; i++){
			SubnetScanTask.tcpPorts[i] = tcpPorts[i];
		}
	}

	/**
	 * Timeout in ms for isReachable: the adaptive rate once onPreExecute has enabled it, otherwise
	 * 500.
	 */
	private int getProbeTimeout() {
		if (this.adaptiveRate) {
			return mRateControl.rate;
		} else {
			return 500;
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		if (discoveryRef != null && ! this.isCancelled())
		{
			if(localScan) {
				// A local scan spins here until baseIp has been set above 0, and leaves early only
				// if the task is cancelled.
				while(this.baseIp < 1) {
					if(this.isCancelled())
						return null;
				}
			}

			this.seenHosts.clear();

			ActivityDiscovery discovery = discoveryRef.get();
			if ( discovery == null) {
				return null;
			}

			if(this.debug)
				Log.i(logTag,  "start="+IpAddressUtils.longToIp(this.startIp)+" ("+this. startIp+"), "+
						"end="+IpAddressUtils.longToIp(this.endIp)+" ("+this.endIp+"), "+
						"length="+this.rangeSize);
			executor= Executors.newScheduledThreadPool(threadCount);
			// let's start by scanning around the base addr (eg. phone addr)
			if (this.baseIp <= this.endIp && this.baseIp >= this.startIp) {
				if (debug) Log.i(this.logTag, "Back and forth scanning");
				long from = this.startIp;
				queueAddress(from);
				long base_from=this.baseIp;
				long base_to=this.baseIp+1;
				for(int i=0;i<this.rangeSize-1;i++)
				{
					if (this.isCancelled()) return null;			        
					if (base_from<= this.startIp)
						this.scanDirection=2;
					else if (base_to> this.endIp)
						this.scanDirection=1;
					if (this.scanDirection==1)
					{
						queueAddress(base_from);
						base_from=base_from-1;
						this.scanDirection=2;

					}
					else if (this.scanDirection==2)
					{
						queueAddress(base_to);
						base_to=base_to+1;
						this.scanDirection=1;				        
					}

				}
			}
			else
			{
				if (debug) Log.i(this.logTag, "Sequencial scanning");
				for (long from = this.startIp; from <= this.endIp; from++)	{
					queueAddress(from);
				}
			}

			// The pool takes no new tasks but lets queued probes run. The wait below ends when
			// they finish or after timeoutSeconds seconds, and then shutdownNow interrupts
			// whatever is left.
			executor.shutdown();

			// Wait until all threads are finished

			try{
				if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
					executor.shutdownNow(); // Cancel currently executing tasks
				}
			}catch(Exception e){
				// (Re-)Cancel if current thread also interrupted  
				e.getMessage() ;
				executor.shutdownNow();
				// Preserve interrupt status  
				Thread.currentThread().interrupt();
			}
		}
		// Extra passes run extraStepFactor times, only for scans that are neither local nor a
		// custom range. seenHosts is not cleared between passes, so earlier hits are skipped and
		// only unanswered addresses, placeholders included, are probed again.
		if ((ActivityDiscovery.initialized))
		{
			if((!localScan)  && (!ActivityDiscovery.prefs.getBoolean("ip_custom", false))){
				for(int i=0; i<extraStepFactor; i++) {
					
					if(discoveryRef == null) return null;
					if(discoveryRef.get() == null) return null;

					{
						if(this.debug)
							Log.i(logTag,  "start="+IpAddressUtils.longToIp(this.startIp)+" ("+this. startIp+"), "+
									"end="+IpAddressUtils.longToIp(this.endIp)+" ("+this.endIp+"), "+
									"length="+this.rangeSize);

						// Each pass needs a new pool because the previous one was shut down.
						executor= Executors.newScheduledThreadPool(threadCount);
						// let's start by scanning around the base addr (eg. phone addr)
						if (this.baseIp <= this.endIp && this.baseIp >= this.startIp) {
							if (debug) Log.i(this.logTag, "Back and forth scanning");
							long from = this.startIp;
							queueAddress(from);
							long base_from=this.baseIp;
							long base_to=this.baseIp+1;
							for(int j=0;j<this.rangeSize-1;j++)
							{
								if (this.isCancelled()) return null;			        
								if (base_from<= this.startIp)
									this.scanDirection=2;
								else if (base_to> this.endIp)
									this.scanDirection=1;
								if (this.scanDirection==1)
								{
									queueAddress(base_from);
									base_from=base_from-1;
									this.scanDirection=2;

								}
								else if (this.scanDirection==2)
								{
									queueAddress(base_to);
									base_to=base_to+1;
									this.scanDirection=1;				        
								}

							}
						}
						else
						{
							if (debug) Log.i(this.logTag, "Sequencial scanning");
							for (long from = this.startIp; from <= this.endIp; from++)	{
								queueAddress(from);
							}
						}

						executor.shutdown();

						// Wait until all threads are finished

						try{
							if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
								executor.shutdownNow(); // Cancel currently executing tasks
							}
						}catch(Exception e){
							// (Re-)Cancel if current thread also interrupted  
							e.getMessage() ;
							executor.shutdownNow();
							// Preserve interrupt status  
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void onCancelled() {
		// We are canceled : we have no interest to continue the async tasks
		ExecutorService current = this.executor;
		if (current != null) {
			synchronized (current) {
				// Drops queued probes and interrupts running ones. queueAddress then sees a
				// shut-down pool and submits nothing more.
				this.executor.shutdownNow();
			}
		}
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ActivityDiscovery discovery = discoveryRef != null ? discoveryRef.get() : null;
		if ( discovery != null) {
			// Adaptive timeouts are used only when the discovery activity can still be reached.
			this.adaptiveRate = true;
		}
		if (this.debug)
			for(int i = 0;i < tcpPorts.length;i++)
				Log.i(logTag,  "onPreExecute()->DPORTS:"+tcpPorts[i]);

	}

	/**
	 * Probes one address with several checks, stops at the first that answers and passes the hit
	 * to handleHostFound. If none answers, or the activity is gone, it passes an IP-only
	 * placeholder instead.
	 */
	private class HostProbeTask implements Runnable {
		private String address;

		HostProbeTask(String address)
		{
			this.address = address;

		}

		@Override
		public void run()
		{
			if (isCancelled())return;
			try{


				if (seenHosts.contains(address)) {
					return;
				}
			}
			catch(ArrayIndexOutOfBoundsException ea)
			{
				if(debug)
					ea.printStackTrace();
			}

			HostBean result = new HostBean();
			result.ipAddress = address;

			ActivityDiscovery discovery = discoveryRef.get();
			if ( discovery != null) {
				mRateControl.targetHost = discovery.net.gatewayIp;
				long startNs;


				if (adaptiveRate && mRateControl.targetHost!=null) {
					// With rateInterval 2, the rate adapts when hostsDone is 1, 3, 5 and so on,
					// measured against the gateway set just above.
					if (hostsDone % rateInterval == 1)
					{
						mRateControl.adaptRate();

					}
				}


				if(!localScan)
				{
					startNs = System.nanoTime();
					for(int j = 0;j < fastPorts.length;j++){

						try {
							Socket socket = SocketFactory.getDefault().createSocket();
							// A refused or timed-out connect throws and falls through to the MAC
							// lookup.
							socket.connect(new InetSocketAddress(address, fastPorts[j]), 50);
							boolean connected = socket.isConnected();
							if(connected) {
								if (debug)
									Log.i(logTag,  "Socket connect port:"+fastPorts[j] + "\nHostName:" +socket.getInetAddress().getHostName() + "\nHostAddress:"+ socket.getInetAddress().getHostAddress() +"\nisMulticastAddress:" + socket.getInetAddress().isMulticastAddress() +"\n");
								socket.close();

								// Converts nanoseconds to whole milliseconds, so 37,500,000 ns
								// becomes 37 ms.
								result.responseTime = (int)((System.nanoTime() - startNs)/ 1000000);
								handleHostFound(result);
								return;
							}
						}
						catch (IOException ex) {

						}
						catch(IllegalArgumentException ex) {

						}
					}
					startNs = System.nanoTime();
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
						result.hardwareAddress = VendorLookup.getHardwareAddressForQ(address);
					else 
						result.hardwareAddress = VendorLookup.getHardwareAddress(address);
				
					// A non-zero MAC counts as alive. The elapsed time covers only the lookup,
					// since startNs was reset just before it.
					if(!"00:00:00:00:00:00".equalsIgnoreCase(result.hardwareAddress))
					{
						result.responseTime = (int)((System.nanoTime() - startNs)/ 1000000);
						handleHostFound(result);
						if (debug)
							Log.d(logTag, "found using arp #1 "+address+", pulish()");
						if (adaptiveRate)
						{
							// Re-aims rate control at the host that just answered before adapting.
							mRateControl.targetHost = address;
							mRateControl.adaptRate();
							if (debug) {
								Log.d(logTag, "-----------"+address+"------------");
								Log.d(logTag, mRateControl.targetHost+":mRateControl.adaptRate(); rate="+getProbeTimeout());
								Log.d(logTag, "--------------------------------");
							}
						}
						return;
					}
					startNs = System.nanoTime();
					InetAddress addr;
					try {
						addr = InetAddress.getByName(address);
						// The last direct check before the ping fallback, using the adaptive
						// timeout or the 500 ms one.
						if (addr !=null && addr.isReachable( getProbeTimeout()))
						{

							result.responseTime= (int)((System.nanoTime() - startNs)/ 1000000);


							if (debug)
								Log.i(logTag, "found using isReachable :"+address);
							handleHostFound(result);							
							if (adaptiveRate)
							{
								mRateControl.targetHost = address;
								mRateControl.adaptRate();
								if (debug) {
									Log.i(logTag, "-----------"+address+"------------");
									Log.i(logTag, mRateControl.targetHost+":mRateControl.adaptRate(); rate="+getProbeTimeout());
									Log.i(logTag, "--------------------------------");
								}
							}
							return;
						}
					} catch (IOException e) {

						if(debug)
							e.printStackTrace();
					}
					catch(IllegalArgumentException e)
					{
						if(debug)
							e.printStackTrace();
					}
				}
				// The ping result is not read here, and the probe goes on to the remaining checks
				// either way.
				if(usePingFallback){
					try{
						PingProber prober = new PingProber(discovery);
						prober.ping(result.ipAddress, 3);	
					}catch(Exception e){
						e.printStackTrace();
					}

				}

				if(localScan) {    // Check TCP port for local networks.
					// Timing starts before the first port, so the response time includes the
					// failed attempts on earlier ports.
					startNs = System.nanoTime();
					for(int j = 0;j < tcpPorts.length;j++)
					{

						try {
							Socket socket = SocketFactory.getDefault().createSocket();
							socket.connect(new InetSocketAddress(address, tcpPorts[j]), 1000);
							boolean connected = socket.isConnected();
							if(connected) {
								String connectInfo = "Socket connect port:"+tcpPorts[j] + "\nHostName:" +socket.getInetAddress().getHostName() + "\nHostAddress:"+ socket.getInetAddress().getHostAddress() +"\nisMulticastAddress:" + socket.getInetAddress().isMulticastAddress() +"\n";
								socket.close();


								result.responseTime = (int)((System.nanoTime() - startNs)/ 1000000);
								handleHostFound(result);
								return;
							}
						}catch (IOException ex) {

						}
						catch(IllegalArgumentException ex) {

						}
					}
				}
			}


			// Reached when no check answered or the activity was gone. The empty MAC makes
			// handleHostFound publish the placeholder without recording it.
			HostBean onlyip = new HostBean();
			onlyip.ipAddress = result.ipAddress;
			onlyip.hardwareAddress = "";
			handleHostFound(onlyip);
		}
	}

}
