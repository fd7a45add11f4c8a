/*
 * Shows discovered Zebra printers in an expandable list: one group row per printer and one child
 * row with all of that printer's discovery data. The printers and their data maps sit in two
 * parallel lists, and a group position indexes both. addPrinterItem appends to both lists at once,
 * which keeps them the same length. Group rows show the address plus a DNS name for network
 * printers, or the address plus a friendly name for Bluetooth printers. The child row prints every
 * key/value pair of the map on its own line.
 */
package com.sytatec.android.sierrasecureenforce.zeebra.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterNetwork;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class ZebraExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ZebraExpandableListAdap";
    /**
     * Held by reference, so changes made by the caller show up here. getGroupCount counts this
     * list, but child rows read printerSettings at the same index, so both lists must hold the
     * same number of entries.
     */
    private ArrayList<DiscoveredPrinter> printerItems;
    private ArrayList<Map<String, String>> printerSettings;
    private Context context;

    public ZebraExpandableListAdapter(Context context, ArrayList<DiscoveredPrinter> items,
                                      ArrayList<Map<String, String>> settings) {
        printerItems = items;
        printerSettings = settings;
        this.context = context;
    }

    /**
     * Both appends happen together, so index i in printerItems and printerSettings always refers
     * to the same printer.
     */
    public void addPrinterItem(DiscoveredPrinter item) {
        printerItems.add(item);
        printerSettings.add(item.getDiscoveryDataMap());
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because each group has exactly one child, and that child is the
        // printer's whole data map.
        return printerSettings.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        StringBuilder printerInfo = new StringBuilder();
        // Each key adds one line ending in "\n", so the line limit equals the key count; a map
        // with keys A and B yields "A: x\nB: y\n", which is two lines.
        textView.setMaxLines(printerSettings.get(groupPosition).keySet().size());
        textView.setTextSize(14);
        Set<String> keySet = printerSettings.get(groupPosition).keySet();
        for (String key : keySet) {
            printerInfo.append(key);
            printerInfo.append(": ");
            printerInfo.append(printerSettings.get(groupPosition).get(key));
            printerInfo.append("\n");
        }

        Log.d(TAG, "Printer: " + printerInfo.toString());
        textView.setText(printerInfo.toString());
        return textView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A single child is enough because getChildView puts the entire map in one text view.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return printerItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return printerItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TwoLineListItem twoLineListItem = (TwoLineListItem) inflater.inflate(android.R.layout.simple_expandable_list_item_2, null);
        // Any printer whose discovery map contains the key "DARKNESS" gets a colored background,
        // whatever its connection type.
        if (printerItems.get(groupPosition).getDiscoveryDataMap().containsKey("DARKNESS"))
            twoLineListItem.setBackgroundColor(0xff4477ff);

        // A printer that is neither a network nor a Bluetooth type keeps both text lines as they
        // were inflated, which leaves them empty.
        if (printerItems.get(groupPosition) instanceof DiscoveredPrinterNetwork) {
            TextView text1 = twoLineListItem.getText1();
            text1.setText(((DiscoveredPrinterNetwork) printerItems.get(groupPosition)).address);

            TextView text2 = twoLineListItem.getText2();
            text2.setText(printerItems.get(groupPosition).getDiscoveryDataMap().get("DNS_NAME"));

        } else if (printerItems.get(groupPosition) instanceof DiscoveredPrinterBluetooth) {
            TextView text1 = twoLineListItem.getText1();
            text1.setText(((DiscoveredPrinterBluetooth) printerItems.get(groupPosition)).address);

            TextView text2 = twoLineListItem.getText2();
            text2.setText(((DiscoveredPrinterBluetooth) printerItems.get(groupPosition)).friendlyName);
        }
        return twoLineListItem;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are display-only, so tapping the data view does nothing.
        return false;
    }

}
