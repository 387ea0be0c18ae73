/*
 * Runs an mDNS search for one service type and keeps the found services in mFound, which matches
 * the list rows position for position. JmDNS runs on a background thread and its callbacks arrive
 * on JmDNS threads, which hand every change to mFound to the UI thread. startScan() and the close
 * thread in onDestroy() lock on the activity and check mClosed. That way, a scan that starts after
 * the screen is destroyed never creates JmDNS, and a scan that is already running is closed once
 * it finishes creating.
 */
package com.velveza.autoscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velveza.nasdata.R;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Finds NAS devices on the LAN by mDNS (JmDNS) and lists them; a tap opens the target screen with
 * the NAS's address and ports as String extras: ip, port, httpenabled, httpsenabled, httpport,
 * httpsport ("Yes"/"No" for the enabled flags, read from the service's TXT record).
 * Extras in: "mScanType" (the service type, e.g. "_VELVEZA_ADM._tcp.local.") and "mTargetClass".
 * JmDNS listens on the address of the setting "bind_address" (preferences "autoscan", else the
 * system property "autoscan.bind_address"), else on the Wi-Fi address.
 */
public class AutoScan extends Activity {
	public static final String PREFS = "autoscan";
	public static final String KEY_BIND_ADDRESS = "bind_address";

	private String mScanType;
	private Class<?> mTargetClass;
	private JmDNS mJmDNS;
	private WifiManager.MulticastLock mLock;
	/**
	 * Set in onDestroy() before the close thread starts, so startScan() sees it under the same
	 * lock.
	 */
	private volatile boolean mClosed = false;
	/**
	 * Changed only on the UI thread. Row i of mAdapter shows mFound.get(i), which onItemClick
	 * depends on.
	 */
	private final ArrayList<ServiceInfo> mFound = new ArrayList<ServiceInfo>();
	private ArrayAdapter<String> mAdapter;
	private TextView mStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_scan);
		mScanType = getIntent().getStringExtra("mScanType");
		mTargetClass = (Class<?>) getIntent().getSerializableExtra("mTargetClass");

		mStatus = (TextView) findViewById(R.id.txt_scan_status);
		ListView list = (ListView) findViewById(R.id.lsv_scan_list);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTarget(mFound.get(position));
			}
		});

		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			mLock = wifi.createMulticastLock("AutoScan");
			// The lock is not reference-counted, so a single release in onDestroy() frees it.
			mLock.setReferenceCounted(false);
			mLock.acquire();
		}
		// The address is chosen here because bindAddress() reads preferences and Wi-Fi state. Only
		// the JmDNS creation runs on the background thread.
		final InetAddress address = bindAddress(wifi);
		new Thread(new Runnable() {
			@Override
			public void run() {
				startScan(address);
			}
		}, "AutoScan").start();
	}

	private InetAddress bindAddress(WifiManager wifi) {
		String setting = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BIND_ADDRESS, "");
		// The preference wins over the system property, and both win over the Wi-Fi address.
		if (setting.equals("")) {
			setting = System.getProperty("autoscan." + KEY_BIND_ADDRESS, "");
		}
		try {
			if (!setting.equals("")) {
				return InetAddress.getByName(setting);
			}
			// A Wi-Fi address of 0 means there is no address. The method then returns null and
			// startScan() lets JmDNS.create() choose its own interface.
			int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
			if (ip != 0) {
				// the Wi-Fi address is little-endian
				return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private synchronized void startScan(InetAddress address) {
		if (mClosed) {
			return;
		}
		try {
			// The callbacks below can fire as soon as the listener is added.
			mJmDNS = address == null ? JmDNS.create() : JmDNS.create(address);
			mJmDNS.addServiceListener(mScanType, mListener);
		} catch (IOException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mStatus.setText(R.string.autoscan_failed);
				}
			});
		}
	}

	private final ServiceListener mListener = new ServiceListener() {
		@Override
		public void serviceAdded(ServiceEvent event) {
			// This only asks for resolution with a 1 ms timeout. The result arrives later in
			// serviceResolved(), and only then is the service listed.
			event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
		}

		@Override
		public void serviceRemoved(final ServiceEvent event) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int i = indexOf(event.getName());
					if (i >= 0) {
						mFound.remove(i);
						showFound();
					}
				}
			});
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			final ServiceInfo info = event.getInfo();
			// Services with no address are skipped, which lets address() always take an element
			// from a non-empty array.
			if (info == null || info.getHostAddresses().length == 0) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int i = indexOf(info.getName());
					// A later answer may carry the TXT record the first one lacked.
					if (i < 0) {
						mFound.add(info);
					} else if (info.getPropertyNames().hasMoreElements() || !mFound.get(i).getPropertyNames().hasMoreElements()) {
						mFound.set(i, info);
					}
					showFound();
				}
			});
		}
	};

	private int indexOf(String name) {
		for (int i = 0; i < mFound.size(); i++) {
			// Names are compared without regard to case, so answers that differ only in case
			// update the same entry.
			if (mFound.get(i).getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	private void showFound() {
		mAdapter.clear();
		for (ServiceInfo info : mFound) {
			mAdapter.add(info.getName() + "\n" + address(info) + ":" + info.getPort());
		}
		mAdapter.notifyDataSetChanged();
		mStatus.setText(mFound.isEmpty() ? getString(R.string.autoscan_searching) : getString(R.string.autoscan_found, mFound.size()));
	}

	private static String address(ServiceInfo info) {
		InetAddress[] v4 = info.getInet4Addresses();
		// The first IPv4 address is preferred. Otherwise the first host address is used as given.
		return v4.length > 0 ? v4[0].getHostAddress() : info.getHostAddresses()[0];
	}

	private static String property(ServiceInfo info, String name, String def) {
		String value = info.getPropertyString(name);
		// Both a missing value and an empty one fall back to the default.
		return value == null || value.equals("") ? def : value;
	}

	private void openTarget(ServiceInfo info) {
		String port = String.valueOf(info.getPort());
		Intent intent = new Intent(this, mTargetClass);
		intent.putExtra("ip", address(info));
		intent.putExtra("port", port);
		intent.putExtra("httpenabled", property(info, "httpenabled", "Yes"));
		// With no TXT record, the extras become http enabled on the service's own port and https
		// disabled with an empty port.
		intent.putExtra("httpport", property(info, "httpport", port));
		intent.putExtra("httpsenabled", property(info, "httpsenabled", "No"));
		intent.putExtra("httpsport", property(info, "httpsport", ""));
		startActivity(intent);
		// The scan screen closes, so going back from the target does not return here.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mClosed = true;
		// JmDNS is closed on its own thread because close() does network I/O and waits for the
		// lock while startScan() is still creating JmDNS.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (AutoScan.this) {
					if (mJmDNS != null) {
						mJmDNS.removeServiceListener(mScanType, mListener);
						try {
							mJmDNS.close();
						} catch (IOException e) {
						}
						mJmDNS = null;
					}
				}
			}
		}, "AutoScan-close").start();
		if (mLock != null && mLock.isHeld()) {
			mLock.release();
		}
	}
}
