/*
 * Stores LAN scan results in one SQLite file opened through DbOpener: saved device names and icons
 * (nic), sightings per gateway (history), and saved scans as one record_header row plus
 * record_detail rows that share its time value. The constructor creates the schema and adds newer
 * columns. Each public method then reassigns the shared database handle, does its work and closes
 * the handle in a finally block through close(). Readers get a read-only handle from getDatabase
 * and fill an ArrayAdapter that the caller passes in, while writers open the file read-write or
 * create it. When useQApi is set and the device runs Android Q or later, names are keyed by SSID
 * and IP address instead of MAC, and history is not loaded.
 */
package com.valvania.lan.scanner.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.valvania.lan.scanner.R;
import com.valvania.lan.scanner.main.ActivityDiscovery;
import com.valvania.lan.scanner.network.HostBean;
import com.valvania.lan.scanner.network.VendorLookup;

import java.text.DateFormat;
import java.util.Date;

public class DeviceStore {
	/**
	 * Log tag used only by the debug lines of saveHistoryDevice and deleteHistoryDevice; every
	 * other log call passes the literal "Save".
	 */
	private String tag = "Save";
	/**
	 * Gates every debug log line and stack trace in the class; while it is false, caught
	 * exceptions are dropped without output.
	 */
	private boolean debugEnabled = false;
	/**
	 * When true on Android Q or later, custom names are read and written by SSID plus IP instead
	 * of MAC, record details also store the SSID, and loadHistoryDevices restores nothing.
	 */
	private boolean useQApi = false;

    /**
     * Single handle shared by all methods; each method reopens it as it needs and closes it
     * through close() before returning.
     */
    private SQLiteDatabase database;
	
	/**
	 * History rows are keyed by the MAC and gateway with colons removed and letters upper-cased.
	 * All statements bind positional ? values in the order their column lists give.
	 */
	private String selectHistoryByMac = "select mac,ipaddr,firstfound,lastfound from history where mac=? and gateway=?";
	private String selectHistoryByGateway = "select mac,ipaddr,firstfound,lastfound,gateway,intf from history where gateway=? and intf=?";
	private String insertHistory = "insert into history (mac,ipaddr,firstfound,lastfound,gateway,intf) values (?,?,?,?,?,?)";
	private String replaceHistory = "replace into history (mac,ipaddr,firstfound,lastfound,gateway,intf) values (?,?,?,?,?,?)";
	private String deleteHistory = "delete from history where mac=? and gateway=?";
	private String deleteHistoryByIp = "delete from history where mac=? and gateway=? and ipaddr=?";
	/**
	 * Name rows keyed by the normalized MAC, used when the Q path is off.
	 */
	private String selectNic = "select name,mac,icon,pcname from nic where mac=?";
	private String insertNic = "insert into nic (name,mac,icon,pcname) values (?,?,?,?)";
	private String replaceNic = "replace into nic (name,mac,icon,pcname) values (?,?,?,?)";
	private String deleteNic = "delete from nic where mac=?";
	/**
	 * Variants keyed by ssid plus ipaddr for the Q path; the MAC is still written but is not part
	 * of the key.
	 */
	private String selectNicBySsid = "select name,mac,icon,pcname,ssid,ipaddr from nic where ssid=? and ipaddr=?";
	private String insertNicBySsid = "insert into nic (name,mac,icon,pcname,ssid,ipaddr) values (?,?,?,?,?,?)";
	private String replaceNicBySsid = "replace into nic (name,mac,icon,pcname,ssid,ipaddr) values (?,?,?,?,?,?)";
	private String deleteNicBySsid = "delete from nic where ssid=? and ipaddr=?";
	/**
	 * One header row per saved scan, identified by its time value; record_detail holds many rows
	 * sharing that time.
	 */
	private String selectRecordHeader = "select time,type,ssid,localip,cidr,externaltarget,externalip,dns1,dns2,netmask,dhcpip,dhcplease,onlinedevice,offlinedevice from record_header";
	private String insertRecordHeader = "insert into record_header (time,type,ssid,localip,cidr,externaltarget,externalip,dns1,dns2,netmask,dhcpip,dhcplease,onlinedevice,offlinedevice) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private String selectRecordDetail = "select time,alive,mac,ipaddr,firstfound,lastfound,hostname,responsetime,pcname from record_detail where time=?";
	private String insertRecordDetail = "insert into record_detail (time,alive,mac,ipaddr,firstfound,lastfound,hostname,responsetime,pcname) values (?,?,?,?,?,?,?,?,?)";
	private String deleteRecordHeader = "delete from record_header where time=?";
	private String deleteRecordDetail = "delete from record_detail where time=?";

	/**
	 * Same as insertRecordDetail plus the ssid column, which exists only after the constructor's
	 * ALTER on record_detail.
	 */
	private String insertRecordDetailWithSsid = "insert into record_detail (time,alive,mac,ipaddr,firstfound,lastfound,hostname,responsetime,pcname,ssid) values (?,?,?,?,?,?,?,?,?,?)";

	// データベースを開きテーブルを作成
	public DeviceStore(boolean useQApi) {
        // Stored before any database work so the migrations and every later method see the chosen
        // keying mode.
        this.useQApi = useQApi;
        try {
            // CREATE_IF_NECESSARY makes the file on first run; NO_LOCALIZED_COLLATORS opens it
            // without setting up localized collators.
            database = DbOpener.openDatabase("nick_save.db", SQLiteDatabase.CREATE_IF_NECESSARY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if (database != null && database.isOpen()) {
                // The CREATE statements must run before the ALTERs below. IF NOT EXISTS turns them
                // into no-ops on a file that already has the tables.
                database.execSQL("CREATE TABLE IF NOT EXISTS nic (mac TEXT, name TEXT, icon TEXT, pcname TEXT, ssid TEXT, ipaddr TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS history (mac TEXT, ipaddr TEXT, firstfound TEXT, lastfound TEXT, gateway TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS record_header (time INTEGER, type INTEGER, ssid TEXT, localip TEXT, cidr INTEGER, externaltarget TEXT, externalip TEXT, dns1 TEXT, dns2 TEXT, netmask TEXT, dhcpip TEXT, dhcplease INTERGER, onlinedevice INTEGER, offlinedevice INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS record_detail (time INTEGER, alive INTEGER, mac TEXT, ipaddr TEXT, firstfound TEXT, lastfound TEXT, hostname TEXT, responsetime INTEGER, pcname TEXT)");

                // Each ALTER adds a column that the statements above rely on. On a file that
                // already has the column, SQLite raises an error, which execIgnoringErrors
                // swallows, so the whole sequence can run on every construction.
                execIgnoringErrors("ALTER TABLE record_detail ADD COLUMN pcname TEXT");
                execIgnoringErrors("ALTER TABLE nic ADD COLUMN pcname TEXT");
                execIgnoringErrors("ALTER TABLE nic ADD COLUMN icon TEXT");
                // The history table gains intf only here, and selectHistoryByGateway filters on
                // it; the default fills the column for rows that already exist.
                execIgnoringErrors("ALTER TABLE history ADD COLUMN intf TEXT DEFAULT wlan0");
                execIgnoringErrors("ALTER TABLE nic ADD COLUMN ssid TEXT");
                execIgnoringErrors("ALTER TABLE nic ADD COLUMN ipaddr TEXT");
                execIgnoringErrors("ALTER TABLE history ADD COLUMN ssid TEXT");
                execIgnoringErrors("ALTER TABLE record_detail ADD COLUMN ssid TEXT");

                // Closed here on success; close() in finally acts only if the handle is still
                // open, for example after an exception.
                database.close();
            }
        } catch (SQLiteException e) {
            // SQLite and illegal-state errors during setup are swallowed, so construction
            // continues without a schema error reaching the caller.
            if (debugEnabled) e.printStackTrace();
        } catch (IllegalStateException e) {
            if (debugEnabled) e.printStackTrace();
        } finally {
            close();
        }
	}

    /**
     * Reopens the file read-only when the cached handle is null or closed, and returns the cached
     * handle otherwise. Any exception is swallowed, so callers must check the result for null
     * before use.
     */
    private synchronized SQLiteDatabase getDatabase() {
        try {
            if (this.database == null || !this.database.isOpen()) {
                // Read-only is enough because every caller of getDatabase only runs queries.
                this.database = DbOpener.openDatabase("nick_save.db", SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
        } catch (Exception e) {}
        return this.database;
    }

    /**
     * Runs one statement on the current handle and discards SQLite and illegal-state errors. It is
     * used for column additions that are expected to fail once the column exists.
     */
    private void execIgnoringErrors(String sql) {
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            if (debugEnabled) e.printStackTrace();
        } catch (IllegalStateException e) {
            if (debugEnabled) e.printStackTrace();
        }
    }

	/**
	 * Appends the hosts of saved scan record_id to arrayAdapter, walking record_detail rows from
	 * last to first. Saved names come from getCustomName and vendors from nic_ref.db. Returns -1
	 * after a normal pass, 0 on SQLiteException (including when nic_ref.db cannot be opened, in
	 * which case nothing is added) and -1 on IllegalStateException.
	 */
	public synchronized int loadRecordDetail(final Context context, Handler hand_progress, long record_id, String ssid, ArrayAdapter<HostBean> arrayAdapter) {
        SQLiteDatabase mNicRefDb = null;
        try {
            Cursor cursor;
            database = getDatabase();

            // The vendor table is opened read-only at a fixed path in the app's files directory
            // and closed in finally on every exit.
            mNicRefDb = SQLiteDatabase.openDatabase("/data/data/com.valvania.lan.scanner/files/nic_ref.db", null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// Both branches read the same rows. This one also copies ssid onto each host, which
			// getCustomName needs for its SSID-and-IP lookup on this path.
			if (useQApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (this.database != null) {
					// record_id is bound as text and compared with the INTEGER time column that
					// saveRecord wrote with the same value.
					cursor = this.database.rawQuery(selectRecordDetail, new String[]{String.valueOf(record_id)});
					if (debugEnabled) Log.d("Save", "getFoundDevice@loadDiscoverRecordDetail:" + cursor.getCount() + " devices");
					if (cursor.getCount() > 0) {
						// Starting at the last row and stepping back reverses the query's row
						// order; the loop runs getCount() times, so each row is visited once.
						cursor.moveToLast();
						for (int i = 0; i < cursor.getCount(); i++) {
							HostBean host = new HostBean();
							// Indexes follow selectRecordDetail's column order; index 0 (time) is
							// not read back because it equals record_id.
							host.alive = cursor.getInt(1);
							host.hardwareAddress = cursor.getString(2);
							host.ipAddress = cursor.getString(3);
							host.firstSeen = cursor.getString(4);
							host.lastSeen = cursor.getString(5);
							host.hostname = cursor.getString(6);
							host.responseTime = cursor.getInt(7);
							host.pcName = cursor.getString(8);
							host.ssid = ssid;
							getCustomName(host);
							if (debugEnabled)
								Log.d("Save", i + ", RECORD, hostname:" + host.hostname + ", pcname:" + host.pcName + ", ip:" + host.ipAddress + ", pcname:" + host.pcName + ", iconNum:" + host.icon + ", hw:" + host.hardwareAddress);
							if (mNicRefDb != null && mNicRefDb.isOpen()) {
								// The vendor key is the first six hex digits of the MAC,
								// upper-cased: aa:bb:cc:dd:ee:ff becomes AABBCC.
								Cursor vendor_cursor = mNicRefDb.rawQuery("select vendorname from nic where macaddr=?", new String[]{host.hardwareAddress.replace(":", "").substring(0, 6).toUpperCase()});
								if (vendor_cursor.moveToFirst()) {
									host.nicVendor = vendor_cursor.getString(0);
								}
								vendor_cursor.close();
							}
							// Turns off automatic refresh so add() does not call
							// notifyDataSetChanged for every host; the list updates only when the
							// adapter is notified.
							arrayAdapter.setNotifyOnChange(false);
							arrayAdapter.add(host);
							cursor.moveToPrevious();
						}
					}
					cursor.close();
				}
			} else {
				if (this.database != null) {
					// Same walk as the Q branch, but host.ssid stays unset and getCustomName keys
					// by MAC.
					cursor = this.database.rawQuery(selectRecordDetail, new String[]{String.valueOf(record_id)});
					if (debugEnabled) Log.d("Save", "getFoundDevice@loadDiscoverRecordDetail:" + cursor.getCount() + " devices");
					if (cursor.getCount() > 0) {
						cursor.moveToLast();
						for (int i = 0; i < cursor.getCount(); i++) {
							HostBean host = new HostBean();
							host.alive = cursor.getInt(1);
							host.hardwareAddress = cursor.getString(2);
							host.ipAddress = cursor.getString(3);
							host.firstSeen = cursor.getString(4);
							host.lastSeen = cursor.getString(5);
							host.hostname = cursor.getString(6);
							host.responseTime = cursor.getInt(7);
							host.pcName = cursor.getString(8);
							getCustomName(host);
							if (debugEnabled)
								Log.d("Save", i + ", RECORD, hostname:" + host.hostname + ", pcname:" + host.pcName + ", ip:" + host.ipAddress + ", pcname:" + host.pcName + ", iconNum:" + host.icon + ", hw:" + host.hardwareAddress);
							if (mNicRefDb != null && mNicRefDb.isOpen()) {
								Cursor vendor_cursor = mNicRefDb.rawQuery("select vendorname from nic where macaddr=?", new String[]{host.hardwareAddress.replace(":", "").substring(0, 6).toUpperCase()});
								if (vendor_cursor.moveToFirst()) {
									host.nicVendor = vendor_cursor.getString(0);
								}
								vendor_cursor.close();
							}
							arrayAdapter.setNotifyOnChange(false);
							arrayAdapter.add(host);
							cursor.moveToPrevious();
						}
					}
					cursor.close();
				}
			}
        } catch (SQLiteException e) {
            if (debugEnabled) e.getMessage();
            return 0;
        } catch (IllegalStateException e) {
            if (debugEnabled) e.getMessage();
            return -1;
        } finally {
            // The vendor database is closed on every exit, including the returns inside the catch
            // blocks, before the shared handle is closed.
            if (mNicRefDb != null) mNicRefDb.close();
            close();
        }

		return -1;
	}

    /**
     * Appends one HistoryBean per record_header row, last row first. Returns -1 once the query
     * path finishes (also when no handle could be obtained), 0 on SQLiteException and -1 on
     * IllegalStateException.
     */
    public synchronized int loadRecordHeaders(final Context context, ArrayAdapter<ActivityDiscovery.HistoryBean> arrayAdapter) {
        int result = 0;
        try {
            database = getDatabase();

            if (this.database != null) {
                Cursor cursor = this.database.rawQuery(selectRecordHeader, null);
                if (debugEnabled) Log.d("Save", "getFoundDevice@loadDiscoverRecordHeader():" + cursor.getCount() + " devices");
                if (cursor.getCount() > 0) {
                    // Walks backwards, so rows reach the adapter in reverse query order.
                    cursor.moveToLast();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        ActivityDiscovery.HistoryBean history = new ActivityDiscovery.HistoryBean();
                        // Columns are read in selectRecordHeader's order; time is read as a long
                        // because saveRecord stores record_id there.
                        history.time = cursor.getLong(0);
                        history.type = cursor.getInt(1);
                        history.ssid = cursor.getString(2);
                        history.localIp = cursor.getString(3);
                        history.cidr = cursor.getInt(4);
                        history.externalTarget = cursor.getString(5);
                        history.externalIp = cursor.getString(6);
                        history.dns1 = cursor.getString(7);
                        history.dns2 = cursor.getString(8);
                        history.netmask = cursor.getString(9);
                        history.dhcpIp = cursor.getString(10);
                        history.dhcpLease = cursor.getInt(11);
                        history.onlineDevices = cursor.getInt(12);
                        history.offlineDevices = cursor.getInt(13);
                        arrayAdapter.add(history);
                        cursor.moveToPrevious();
                    }
                }
                cursor.close();
            }
            result = -1;
        } catch (SQLiteException e) {
            if (debugEnabled) e.getMessage();
        } catch (IllegalStateException e) {
            if (debugEnabled) e.getMessage();
            result = -1;
        } finally {
            close();
        }

        return result;
    }

    /**
     * Adds offline entries for devices seen before on this gateway and interface. Returns the
     * number of history rows found, which includes rows skipped as invalid. Returns 0 on the Q
     * path, when no handle is available, or when a caught SQLite, illegal-state or null-pointer
     * error stops it; hosts added before such an error stay in the adapter.
     */
    public int loadHistoryDevices(final Context context, String gatewayAddress, String ssid, String intf, ArrayAdapter<HostBean> arrayAdapter) {
		Cursor cursor;
		String hw;
		String ip;
		String firstfound;
		String lastfound;
        String gateway;
        int result = 0;
        try {
            database = getDatabase();
            // An early return still passes through finally, which calls close().
            if (database == null) return 0;

            // On this path the adapter is left unchanged and result stays 0.
            if (useQApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ssid == null || ssid.equalsIgnoreCase(("<unknown ssid>"))) {
                    // nothing is restored from history on Android Q and later
                }
            } else {
                // The gateway is matched in the form saveHistoryDevice stores it:
                // 00:11:22:aa:bb:cc becomes 001122AABBCC.
                cursor = this.database.rawQuery(selectHistoryByGateway, new String[]{gatewayAddress.replace(":", "").toUpperCase(), intf});
                if (debugEnabled) Log.d("Save", "getFoundDevice@getHistoryDevice():" + cursor.getCount() + " devices on " + gatewayAddress.replace(":", "").toUpperCase());
                if (cursor.getCount() > 0) {
                    int count = cursor.getCount();
                    // Turns off automatic refresh so add() does not trigger notifyDataSetChanged
                    // for every restored host.
                    arrayAdapter.setNotifyOnChange(false);
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        hw = cursor.getString(0);
                        ip = cursor.getString(1);
                        firstfound = cursor.getString(2);
                        lastfound = cursor.getString(3);
                        gateway = cursor.getString(4);
                        if (debugEnabled) Log.d("Save", "getFoundDevice on: " + gateway + ", mac:" + hw + ", ip:" + ip + ", first:" + firstfound + ", last:" + lastfound);
                        // Stored MACs have no colons, so twelve characters are needed to rebuild
                        // one. The comparison string reduces to 020000000000 once its colons are
                        // removed and it is upper-cased.
                        if (hw != null && (hw.equals("02:00:00:00:00:00".replace(":", "").toUpperCase()) || hw.length() < 12)) {
                            // skip an invalid MAC address
                        } else if (gateway != null && gateway.equals("02:00:00:00:00:00".replace(":", "").toUpperCase()) || hw.length() < 12) {
                            // skip an entry stored under a placeholder gateway
                        } else {
                            HostBean host = new HostBean();
                            // Puts a colon after every two characters: AABBCCDDEEFF becomes
                            // AA:BB:CC:DD:EE:FF.
                            host.hardwareAddress = hw.substring(0, 2) + ":" + hw.substring(2, 4) + ":" + hw.substring(4, 6) + ":" + hw.substring(6, 8) + ":" + hw.substring(8, 10) + ":" + hw.substring(10, 12);
                            host.ipAddress = ip;
                            host.firstSeen = firstfound;
                            host.lastSeen = lastfound;
                            // Falls back to the localized unknown label when VendorLookup returns
                            // null. The vendor text then gets the offline notice and both sighting
                            // dates for display.
                            host.nicVendor = VendorLookup.lookupVendor(hw) != null ? VendorLookup.lookupVendor(hw) : context.getString(R.string.info_unknown);
                            host.nicVendor += "\n*** OFFLINE ***\nFirst seen on " + host.firstSeen + "\nLast seen on " + host.lastSeen;
                            // alive 0 marks the host offline; getCustomName then restores any
                            // saved name and icon by the rebuilt MAC.
                            host.alive = 0;
                            getCustomName(host);
                            arrayAdapter.add(host);
                        }
                        cursor.moveToNext();
                    }
                    if (debugEnabled)
                        Log.d("Save", cursor.getCount() + " found devices in database.");
                    // count includes rows skipped by the checks above, so it can exceed the number
                    // of hosts added.
                    result = count;
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            if (debugEnabled) e.getMessage();
        } catch (IllegalStateException e) {
            if (debugEnabled) e.getMessage();
        } catch (NullPointerException e) {
            // A null gatewayAddress fails at the query above and ends here, leaving result at 0.
            if (debugEnabled) e.getMessage();
        } finally {
            close();
        }

        return result;
    }

    /**
     * Copies the saved name, the icon number and, if not already set, the PC name from nic onto
     * host. Returns the saved name, or null when there is no row or an error is caught. Closes the
     * shared handle when done.
     */
    public synchronized String getCustomName (HostBean host) {
        String result = null;
        try {
            database = getDatabase();
            if (database != null) {
                Cursor cursor;
                if (useQApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // A missing or unknown SSID becomes the empty string, the same value
                    // saveCustomName stores in this case, so saves and lookups use matching keys.
                    if (host.ssid == null || host.ssid.equalsIgnoreCase("<unknown ssid>")){
                        host.ssid = "";
                    }
                    if (debugEnabled) Log.d("Save.getCustomName", "ssid:" + host.ssid + ", ip:" + host.ipAddress);
                    cursor = database.rawQuery(selectNicBySsid, new String[]{host.ssid, host.ipAddress});
                    if (cursor.moveToFirst()) {
                        host.hostname = cursor.getString(0);
                        cursor.getString(1);
                        // The icon is stored as text by saveCustomName through String.valueOf, so
                        // it is parsed back to a number here.
                        host.icon = Integer.valueOf(cursor.getString(2));
                        // A PC name already on the host is kept in place of the stored one.
                        if (host.pcName == null) {
                            host.pcName = cursor.getString(3);
                        }
                        result = host.hostname;
                        if (debugEnabled) Log.d("Save.getCustomName", "count@getCustomNameForQ:" + cursor.getCount() + ", getCustomName, name:" + host.hostname + ", ip:" + host.ipAddress + ", mac:" + host.hardwareAddress.replace(":", "").toUpperCase() + ", icon:" + host.icon + ", pcname:" + host.pcName);
                    }

                } else {
                    // Keyed by the MAC with colons removed and letters upper-cased, as
                    // saveCustomName writes it.
                    cursor = database.rawQuery(selectNic, new String[]{host.hardwareAddress.replace(":", "").toUpperCase()});
                    if (cursor.moveToFirst()) {
                        host.hostname = cursor.getString(0);
                        cursor.getString(1);
                        host.icon = Integer.valueOf(cursor.getString(2));
                        if (host.pcName == null) {
                            host.pcName = cursor.getString(3);
                        }
                        result = host.hostname;
                        if (debugEnabled) Log.d("Save", "count:" + cursor.getCount() + ", getCustomName, name:" + host.hostname + ", ip:" + host.ipAddress + ", mac:" + host.hardwareAddress.replace(":", "").toUpperCase() + ", icon:" + host.icon + ", pcname:" + host.pcName);
                    }
                }
                // The cursor from either branch is closed here before the handle is closed in
                // finally.
                cursor.close();

            } else {
                if (debugEnabled)
                    Log.d("Save", "c:" + ((Cursor) null).getCount() + ", getCustomName, mac:" + host.hardwareAddress.replace(":", "").toUpperCase() + ", name:null");
            }
        } catch (SQLiteException e) {
            if (debugEnabled) e.getMessage();
        } catch (IllegalStateException e) {
            if (debugEnabled) e.getMessage();
        } catch (NullPointerException e) {
            if (debugEnabled) e.getMessage();
        } finally {
            close();
        }

        return result;
    }

    /**
     * Checking isOpen lets methods call close() more than once, as several do in both finally and
     * after it.
     */
    public synchronized void close () {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Removes a saved scan: the header row and every detail row whose time equals id, the value
     * saveRecord used as record_id.
     */
    public synchronized void deleteRecord(long id) {
        try {
            // Opened read-write directly because getDatabase only returns a read-only handle.
            database = DbOpener.openDatabase("nick_save.db", SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if (database != null && database.isOpen()) {
                database.execSQL(deleteRecordHeader, new String[]{String.valueOf(id)});
                database.execSQL(deleteRecordDetail, new String[]{String.valueOf(id)});
            }
        } catch (SQLiteException e) {
            if (debugEnabled) e.getMessage();
        } catch (IllegalStateException e) {
            if (debugEnabled) e.getMessage();
        } finally {
            close();
        }
    }

    /**
     * Deletes the history row for this host's MAC, gateway and IP, with keys normalized as
     * saveHistoryDevice stores them. hardwareAddress and gatewayAddress must be non-null, since
     * they are normalized before the database is opened.
     */
    public void deleteHistoryDevice(HostBean host, String gatewayAddress) {
        String macKey = host.hardwareAddress.replace(":", "").toUpperCase();
        String gatewayKey = gatewayAddress.replace(":", "").toUpperCase();
        database = DbOpener.openDatabase("nick_save.db", SQLiteDatabase.CREATE_IF_NECESSARY
                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        if (database != null) {
            try {
                if (database.isOpen()) {
                    // Matching the IP as well leaves rows for the same MAC and gateway at other
                    // addresses in place.
                    this.database.execSQL(deleteHistoryByIp, new String[]{macKey, gatewayKey, host.ipAddress});
                    if (debugEnabled)
                        Log.d(tag, "delHistoryDevice:" + host.hostname + "@" + host.ipAddress + ", mac:" + host.hardwareAddress + ", icon:" + host.icon + ", gateway:" + gatewayAddress + ", first:" + host.firstSeen + ", last:" + host.lastSeen);
                }
            } catch (SQLiteException e) {
                if (debugEnabled) e.getMessage();
            } catch (IllegalStateException e) {
                if (debugEnabled) e.getMessage();
            } finally {
                close();
            }
        }
        close();
    }

	/**
	 * Records a sighting of host on a gateway and interface in history, one row per MAC and
	 * gateway key. A new device gets the current date-time as both first and last seen. A known
	 * one is rewritten keeping host.firstSeen, with lastfound set to now when host.alive is 1 and
	 * to host.lastSeen otherwise.
	 */
	public synchronized void saveHistoryDevice (HostBean host, String gatewayAddress, String currentIntf) {
		String macKey = host.hardwareAddress.replace(":","").toUpperCase();
		String gatewayKey = gatewayAddress.replace(":","").toUpperCase();
		database = DbOpener.openDatabase("nick_save.db", SQLiteDatabase.CREATE_IF_NECESSARY
				| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		if (database != null) {
			try {
                if (database.isOpen()) {
                    // Existing rows are found by MAC and gateway only, so a device seen at a new
                    // IP or on another interface has its row rewritten instead of getting a second
                    // row.
                    Cursor c = this.database.rawQuery(selectHistoryByMac, new String[]{macKey, gatewayKey});
                    if (c.getCount() < 1) {
                        // Dates are stored as text formatted by the default locale's DateFormat,
                        // not as numeric timestamps.
                        this.database.execSQL(insertHistory, new String[]{macKey, host.ipAddress,
                                DateFormat.getDateTimeInstance().format(new Date()),
                                DateFormat.getDateTimeInstance().format(new Date()), gatewayKey, currentIntf});
                        if (debugEnabled)
                            Log.d(tag, "INSERT CustomName:" + host.hostname + "@" + host.hardwareAddress + ", icon:" + host.icon + ", gateway:" + gatewayAddress + ", first:" + DateFormat.getDateTimeInstance().format(new Date()) + ", last:" + DateFormat.getDateTimeInstance().format(new Date()) + ", pcname:" + host.pcName + ", intf:" + currentIntf);
                    } else {
                        // Missing dates default to now, so the rewritten row does not store null
                        // for them.
                        if (host.firstSeen == null) host.firstSeen = DateFormat.getDateTimeInstance().format(new Date());
                        if (host.lastSeen == null) host.lastSeen = DateFormat.getDateTimeInstance().format(new Date());

                        // The tables declare no unique key, so REPLACE INTO below cannot find a
                        // conflict and acts as a plain insert. Deleting the MAC and gateway rows
                        // first is what leaves a single row per key.
                        for (int i = 0; i < c.getCount(); i++) {
                            this.database.execSQL(deleteHistory, new String[]{macKey, gatewayKey});
                        }
                        // For example, a host with alive 1 gets lastfound set to the current time;
                        // with alive 0 it keeps its earlier lastSeen text.
                        this.database.execSQL(replaceHistory, new String[]{macKey, host.ipAddress,
                                host.firstSeen, host.alive == 1 ? DateFormat.getDateTimeInstance().format(new Date()) : host.lastSeen, gatewayKey, currentIntf});
                        if (debugEnabled)
                            Log.d(tag, "REPLACE CustomName:" + host.hostname + "@" + host.hardwareAddress + ", icon:" + host.icon + ", gateway:" + gatewayAddress + ", first:" + host.firstSeen + ", last:" + host.lastSeen + ", intf:" + currentIntf);
                    }
                    c.close();
                }
			} catch (SQLiteException e) {
				if (debugEnabled) e.getMessage();
			}  catch (IllegalStateException e) {
				if (debugEnabled) e.getMessage();
			} finally {
				close();
			}
		}
		close();
	}

    /**
     * Writes a scan snapshot: one record_header row with the network details and online and
     * offline counts, then one record_detail row per host, all with time set to record_id. Entries
     * with a null hardwareAddress or one equal to "Ads" are neither counted nor stored. Nothing is
     * written when the adapter is empty, and every path returns false.
     */
    public synchronized boolean saveRecord (Context context, final ArrayAdapter<HostBean> arrayAdapter, long record_id, final int wifi_state, final String ssid, final String localip, final int cidr, final String external_target, final String external_ip, final String dns1, final String dns2, final String netmask, final String dhcpip, final int dhcplease, String auth_key) {
        database = DbOpener.openDatabase("nick_save.db", SQLiteDatabase.CREATE_IF_NECESSARY
                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		int offline = 0;
		int online = 0;
		if (debugEnabled) Log.d("Save", "adapter_list.getCount():" + arrayAdapter.getCount());
        try {
            if (database != null && database.isOpen()) {
                if (arrayAdapter.getCount() > 0) {
					for (int i = 0; i < arrayAdapter.getCount(); i++) {
						HostBean host = arrayAdapter.getItem(i);
						if (host.hardwareAddress != null) {
							if (host.hardwareAddress.equals("Ads")) continue;
							// For example, two hosts with alive 1, one with alive 0 and one "Ads"
							// entry give online 2 and offline 1.
							if (host.alive == 1) {
								online++;
							} else {
								offline++;
							}
						}
                    }
                    // Every value is bound as text, including the integer columns such as time,
                    // type, cidr and the counts.
                    this.database.execSQL(insertRecordHeader, new String[]{String.valueOf(record_id), String.valueOf(wifi_state), ssid, localip, String.valueOf(cidr),
                            external_target, external_ip, dns1, dns2, netmask, dhcpip, String.valueOf(dhcplease), String.valueOf(online), String.valueOf(offline)});
                    if (debugEnabled) Log.d("Save", "INSERT RecordHeader-" + record_id + ", type:" + wifi_state + ", ssid:" + ssid + ", localip:" + localip
								+ ", cidr:" + cidr + ", external_target:" + external_target + ", external_ip:" + external_ip
                                + ", dns1:" + dns1 + ", dns2:" + dns2 + ", netmask:" + netmask);

                    // The Q path also stores host.ssid, in the record_detail column that exists
                    // only after the constructor's ALTER.
                    if (useQApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						for (int i = 0; i < arrayAdapter.getCount(); i++) {
							HostBean host = arrayAdapter.getItem(i);
							if (host.hardwareAddress != null) {
								if (host.hardwareAddress.equals("Ads")) continue;
								// A null hostname is stored as the empty string; the other fields
								// are stored as they are.
								this.database.execSQL(insertRecordDetailWithSsid, new String[]{String.valueOf(record_id), String.valueOf(host.alive), host.hardwareAddress, host.ipAddress,
										host.firstSeen, host.lastSeen, (host.hostname == null ? "" : host.hostname), String.valueOf(host.responseTime), host.pcName, host.ssid});
								if (debugEnabled)
									Log.d("Save", "INSERT RecordDetailForQ-" + i + ":" + host.hostname + "@" + host.hardwareAddress + ", ip:" + host.ipAddress + ", time:" + record_id + ", alive:" + host.alive + ", icon:" + host.icon + ", hostname:" + (host.hostname != null ? host.hostname : host.pcName) + ", first:" + DateFormat.getDateTimeInstance().format(new Date()) + ", last:" + DateFormat.getDateTimeInstance().format(new Date()) + ", pcname:" + host.pcName + ", ssid:" + host.ssid);
							}
						}
                    } else {
						for (int i = 0; i < arrayAdapter.getCount(); i++) {
							HostBean host = arrayAdapter.getItem(i);
							if (host.hardwareAddress != null) {
								if (host.hardwareAddress.equals("Ads")) continue;
								this.database.execSQL(insertRecordDetail, new String[]{String.valueOf(record_id), String.valueOf(host.alive), host.hardwareAddress, host.ipAddress,
										host.firstSeen, host.lastSeen, (host.hostname == null ? "" : host.hostname), String.valueOf(host.responseTime), host.pcName});
								if (debugEnabled)
									Log.d("Save", "INSERT RecordDetail-" + i + ":" + host.hostname + "@" + host.hardwareAddress + ", ip:" + host.ipAddress + ", time:" + record_id + ", alive:" + host.alive + ", icon:" + host.icon + ", hostname:" + (host.hostname != null ? host.hostname : host.pcName) + ", first:" + DateFormat.getDateTimeInstance().format(new Date()) + ", last:" + DateFormat.getDateTimeInstance().format(new Date()) + ", pcname:" + host.pcName);
							}
						}
					}
				}
            }
        } catch (SQLiteException e) {
            if (debugEnabled) e.getMessage();
        } catch (IllegalStateException e) {
            if (debugEnabled) e.getMessage();
        } finally {
            close();
        }

        return false;
	}

    /**
     * Removes the nic rows for this MAC, normalized without colons and upper-cased. Rows saved by
     * SSID and IP on the Q path are matched only through their stored MAC. Returns true once the
     * delete runs, and false when the handle is null or closed or an error is caught; finally
     * closes the handle even on the true return.
     */
    public boolean deleteNic(String mac) {
        database = DbOpener.openDatabase("nick_save.db", SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        if (database != null) {
            try {
                if (database.isOpen()) {
                    this.database.execSQL(deleteNic, new String[]{mac.replace(":","").toUpperCase()});
                    return true;
                }

            } catch (SQLiteException e) {
                if (debugEnabled) e.getMessage();

            } catch (IllegalStateException e) {
                if (debugEnabled) e.getMessage();
            } finally {
                close();
            }
        }
        close();
        return false;
    }
	/**
	 * Stores the host's name, icon number and PC name in nic, keyed by SSID and IP on the Q path
	 * or by MAC otherwise. Any existing rows for that key are deleted first and a single new row
	 * is written.
	 */
	public void saveCustomName(HostBean host) {
		database = DbOpener.openDatabase("nick_save.db", SQLiteDatabase.CREATE_IF_NECESSARY
				| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		if (database != null) {
			try {
                if (database.isOpen()) {
                    if (debugEnabled)
                        Log.d("Save", "Device's SDK_INT:" + Build.VERSION.SDK_INT + ", SDK_INT:" + Build.VERSION_CODES.Q);
                    Cursor c;
                    if (useQApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Same normalization as getCustomName, so a host with an unknown SSID is
                        // saved and found under the empty string.
                        if (host.ssid == null || host.ssid.equalsIgnoreCase("<unknown ssid>")) {
                            host.ssid = "";
                        }
                        c = this.database.rawQuery(selectNicBySsid, new String[]{host.ssid, host.ipAddress});
                        if (c.getCount() < 1) {
                            database.execSQL(insertNicBySsid, new String[]{host.hostname, host.hardwareAddress.replace(":", "").toUpperCase(), String.valueOf(host.icon), host.pcName, host.ssid, host.ipAddress});
                            if (debugEnabled) {
                                Log.d("Save", "INSERT CustomName:" + host.hostname + "@" + host.ssid + ", ip:" + host.ipAddress + ", icon:" + host.icon + ", pcname:" + host.pcName);
                            }
                        } else {
                            // Clears every row for the SSID and IP first, because REPLACE INTO on
                            // these keyless tables only inserts.
                            for (int i = 0; i < c.getCount(); i++) {
                                this.database.execSQL(deleteNicBySsid, new String[]{host.ssid, host.ipAddress});
                            }
                            database.execSQL(replaceNicBySsid, new String[]{host.hostname, host.hardwareAddress.replace(":", "").toUpperCase(), String.valueOf(host.icon), host.pcName, host.ssid, host.ipAddress});
                            if (debugEnabled) {
                                Log.d("Save", "REPLACE CustomName:" + host.hostname + "@" + host.ssid + ", ip:" + host.ipAddress + ", icon:" + host.icon + ", pcname:" + host.pcName);
                            }
                        }
                    } else {
                        // Keyed by the normalized MAC; the SSID and IP columns are left unset on
                        // this path.
                        c = this.database.rawQuery(selectNic, new String[]{host.hardwareAddress.replace(":", "").toUpperCase()});
                        if (c.getCount() < 1) {
                            database.execSQL(insertNic, new String[]{host.hostname, host.hardwareAddress.replace(":", "").toUpperCase(), String.valueOf(host.icon), host.pcName});
                            if (debugEnabled)
                                Log.d("Save", "INSERT CustomName:" + host.hostname + "@" + host.ssid + ", ip:" + host.hardwareAddress + ", icon:" + host.icon + ", pcname:" + host.pcName);
                        } else {
                            for (int i = 0; i < c.getCount(); i++) {
                                this.database.execSQL(deleteNic, new String[]{host.hardwareAddress.replace(":", "").toUpperCase()});
                            }
                            database.execSQL(replaceNic, new String[]{host.hostname, host.hardwareAddress.replace(":", "").toUpperCase(), String.valueOf(host.icon), host.pcName});
                            if (debugEnabled)
                                Log.d("Save", "REPLACE CustomName:" + host.hostname + "@" + host.hardwareAddress + ", icon:" + host.icon + ", pcname:" + host.pcName);
                        }
                    }
                    c.close();
                }
            } catch (SQLiteException e) {
                if (debugEnabled) e.getMessage();
            } catch (IllegalStateException e) {
                if (debugEnabled) e.getMessage();
            } finally {
			    // Closes the handle opened above whether or not the save succeeded.
			    if (database != null) close();
            }
        }
        if (database == null) return;
        close();
	}
}
