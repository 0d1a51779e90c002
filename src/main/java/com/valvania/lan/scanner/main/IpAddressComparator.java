package com.valvania.lan.scanner.main;

import android.util.Log;

import com.valvania.lan.scanner.network.HostBean;

import java.util.Comparator;

/**
 * Orders hosts by numeric IPv4 value, adding 1,000,000,000 for hosts with alive 0. Within one
 * subnet, that places dead hosts after live ones.
 */
public class IpAddressComparator implements Comparator<HostBean>{

	private String tag = "HostBeanSorter";
	private boolean debug = false;

	public IpAddressComparator() {
	}

	@Override
	public int compare(HostBean h1, HostBean h2) {

		// Ip address are separated by a single dot.
		String[] host1parts = h1.ipAddress.split("\\.");
		String[] host2parts = h2.ipAddress.split("\\.");
		long host1value = 0; // value of host 1 as a long number
		long host2value = 0;
		long weights[] = {0x1000000L, 0x10000, 0x100, 0x1};

		// An empty address keeps the value 0.
		if(h1.ipAddress != null && !"".equals(h1.ipAddress)){
			for(int i=0; i< host1parts.length; i++){
				host1value += Integer.parseInt(host1parts[i]) * weights[i];
			}

		}

		if(h2.ipAddress != null && !"".equals(h2.ipAddress)){
			for(int i=0; i< host2parts.length; i++){
				host2value += Integer.parseInt(host2parts[i]) * weights[i];
			}
		}

		if(debug){
			Log.d(tag, "host1:" + h1.ipAddress +", "+ host1value+ ", len:" + host1parts.length);
			Log.d(tag, "host2:" + h2.ipAddress +", "+ host2value+ ", len:" + host2parts.length);
		}


		if(h1.alive == 0){
			host1value += 1000000000;
		}

		if(h2.alive == 0){
			host2value += 1000000000;
		}

		if(host1value > host2value){
			return 1;
		}

		return (host1value == host2value ? 0 : -1 );
	}

}
