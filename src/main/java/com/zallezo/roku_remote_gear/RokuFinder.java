/*
 * Finds Rokus on the local network with an SSDP M-SEARCH over UDP and reads each reply's uuid and
 * location headers. It then fetches the friendly name from the description XML at that location.
 * The results are merged with the devices saved in DeviceDao, and the sorted list is published
 * into App.rokus. Every step does blocking network I/O, so mergeRokus has to run off the main
 * thread.
 */
package com.zallezo.roku_remote_gear;

import android.app.Activity;
import android.util.Log;

import com.zallezo.roku_remote_gear.db.DeviceDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RokuFinder {

	/**
	 * Falls back to "Roku - <uuid>" on any error, or when the tag is absent or sits at offset 0.
	 * Lines are joined without separators before the tag is searched.
	 */
	private String fetchFriendlyName(String url, String uuid){
		String result = "Roku - " + uuid;
		try {
	        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	        connection.setRequestMethod("GET");
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
		    try {
				String line = in.readLine();
				while (line != null) {
					sb.append(line);
					line = in.readLine();
				}
			} finally {
				in.close();
			}
			String xml = sb.toString();
			int first = xml.indexOf("<friendlyName>");
			if (first > 0) {
				int last = xml.indexOf("</friendlyName>", first + "<friendlyName>".length());
				result = xml.substring(first + "<friendlyName>".length(), last).trim();
			}
		} catch (Exception e) {
			Log.e("REMOTE_GEAR", "RokuFinder.fetchFriendlyName", e);
		}
		return result;
	}
	
	/**
	 * Sends one request, then collects replies until a receive times out after 2000 ms or hits
	 * another I/O error; a timeout is an IOException. Replies longer than the 1024-byte buffer are
	 * cut off. Any other exception ends discovery and returns what was found so far.
	 */
	private List<RokuDevice> discoverRokus(){
		ArrayList<RokuDevice> result = new ArrayList<RokuDevice>();
        DatagramSocket clientSocket = null;
        try {                
            clientSocket = new DatagramSocket();
            clientSocket.setSoTimeout(2000);
            // The roku:ecp search target limits replies to Roku ECP devices.
            byte[] req = "M-SEARCH * HTTP/1.1\nHost: 239.255.255.250:1900\nMan: \"ssdp:discover\"\nST: roku:ecp\n".getBytes();
            byte[] receiveData = new byte[1024];
            DatagramPacket sendPacket = new DatagramPacket(req, req.length, InetAddress.getByName(""),1900);
            clientSocket.send(sendPacket);
            boolean receiving = true;
            while (receiving) {
                // setup the packet receive buffer
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                try {
                    clientSocket.receive(receivePacket);
                    parseSearchResponse(result, new String(receivePacket.getData()));
                } catch (IOException ste) {
                    receiving = false;
                }   
            }
        } catch (Exception e) {
            Log.e("REMOTE_GEAR", "RokuFinder.discoverRokus Error: ", e);
        } finally {
            if (clientSocket != null) {
                clientSocket.close();
            }
        }
        return result;
    }
	
	/**
	 * Header names are found in a lowercase copy, and the offsets are applied to the original text
	 * so the values keep their case. Each value runs to the next '\r' and is trimmed. For example,
	 * "USN: uuid:roku:ecp:X1\r" gives uuid "X1". Replies missing either header are dropped, and
	 * each kept reply costs one blocking HTTP fetch.
	 */
	private void parseSearchResponse(List<RokuDevice> list, String gram) {
		if (gram != null && gram.length() > 0) {
			// search case-insensitively, but keep the original text for the values
			String lower = gram.toLowerCase(Locale.US);
			int first = lower.indexOf("uuid:roku:ecp:");
			String uuid = null;
			if (first > 0) {
				int last = gram.indexOf('\r', first + "uuid:roku:ecp:".length());
				uuid = gram.substring(first + "uuid:roku:ecp:".length(), last).trim();
			}
			first = lower.indexOf("location:");
			String location = null;
			if (first > 0) {
				int last = gram.indexOf('\r', first + "location:".length());
				location = gram.substring(first + "location:".length(), last).trim();
			}
			if (uuid != null && location != null) {
				String friendlyName = fetchFriendlyName(location, uuid);
				list.add(new RokuDevice(uuid, location, friendlyName));
			}
		}
	}

	/**
	 * If the database read fails, savedRokus stays empty but the discovered devices are still
	 * published. A saved name replaces the fetched one for any device with the same uuid. Saved
	 * entries without a uuid, which are added by hand, are appended because discovery cannot find
	 * them.
	 */
	public void mergeRokus(Activity activity){
		try {
			List<RokuDevice> rokus = discoverRokus();
			List<RokuDevice> savedRokus = new ArrayList<RokuDevice>();
			DeviceDao dao = new DeviceDao(activity);
			try {
				dao.open();
				savedRokus = dao.getDevices();
			} catch (Exception e) {
				Log.e("REMOTE_GEAR", "RokuFinder.mergeRokus.db", e);
			} finally {
				dao.close();
			}
			for (RokuDevice r : rokus) {
				for (RokuDevice s : savedRokus) {
					if (r.equals(s) && s.getFriendlyName() != null) { 
						r.setFriendlyName(s.getFriendlyName());
					}
				}
			}
			for (RokuDevice r : savedRokus) {
				if (r.getUuid() == null) {
					rokus.add(r);
				}
			}
			// Sorting uses the friendly name. The shared list is cleared and refilled rather than
			// replaced, so holders of App.rokus see the new contents.
			Collections.sort(rokus);
			((App) activity.getApplication()).rokus.clear();
			((App) activity.getApplication()).rokus.addAll(rokus);
		} catch (Exception e) {
			Log.e("REMOTE_GEAR", "RokuFinder.mergeRokus Error: ", e);
		}
	}
}
