/*
 * Fills one row of name and address per bonded Bluetooth device and shows the rows through a
 * SimpleAdapter. A tap asks WorkService.workThread to connect that row's address and closes the
 * screen at once. The connect runs later on the work thread, and its outcome reaches WorkService's
 * registered handlers as message 100005.
 */
package com.beldavio.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evvodex.spreadorder.R;
import com.beldavio.service.WorkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the paired Bluetooth devices and connects the printer that is tapped.
 */
public class ConnectBTPairedActivity extends BaseAactivity {
	/**
	 * Rows are kept in the bonded set's order, and the tapped list position indexes straight into
	 * this list, so it must not change once the adapter holds it.
	 */
	private List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connectbtpaired);
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth on the phone the list stays empty and no rows are shown.
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("name", device.getName());
				item.put("mac", device.getAddress());
				devices.add(item);
			}
		}
		ListView listView = (ListView) findViewById(R.id.listViewSettingConnect);
		listView.setAdapter(new SimpleAdapter(this, devices, R.layout.list_item_printernameandmac,
				new String[] { "name", "mac" },
				new int[] { R.id.tvListItemPrinterName, R.id.tvListItemPrinterMac }));
		listView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Null while WorkService is not running, so the tap only closes the screen without
				// connecting.
				if (WorkService.workThread != null) {
					WorkService.workThread.connectBt(devices.get(position).get("mac"));
				}
				ConnectBTPairedActivity.this.finish();
			}
		});
	}
}
