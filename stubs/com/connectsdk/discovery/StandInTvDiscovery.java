/*
 * Stand-in discovery path: "finds" the stand-in TVs on this machine that the setting
 * stubtv.devices names, as "name@address" entries split by ';' (default one TV,
 * "Stand-in TV@127.0.0.1"). Each start() reads the setting again: new entries are found, entries
 * gone are lost; a TV's id is its whole entry. Each TV speaks the service stubtv.service (default
 * "DLNA") and takes the subtitle formats in stubtv.subtitles (default "SRT,WebVTT"; empty for none).
 */
package com.connectsdk.discovery;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.StandInTvService;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StandInTvDiscovery implements DiscoveryManager.DiscoveryPath {

    private final Map<String, ConnectableDevice> found = new LinkedHashMap<>();

    @Override
    public void start(DiscoveryManager manager) {
        List<String> entries = new ArrayList<>();
        for (String entry : System.getProperty("stubtv.devices", "Stand-in TV@127.0.0.1").split(";")) {
            if (entry.trim().contains("@")) {
                entries.add(entry.trim());
            }
        }
        for (Iterator<Map.Entry<String, ConnectableDevice>> it = found.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ConnectableDevice> known = it.next();
            if (!entries.contains(known.getKey())) {
                it.remove();
                manager.deviceLost(known.getValue());
            }
        }
        for (String entry : entries) {
            if (!found.containsKey(entry)) {
                ConnectableDevice device = create(entry);
                found.put(entry, device);
                manager.deviceFound(device);
            }
        }
    }

    /** Each start() reads the setting once; nothing keeps searching in between. */
    @Override
    public void stop() {
    }

    private static ConnectableDevice create(String entry) {
        int at = entry.lastIndexOf('@');
        String name = entry.substring(0, at).trim();
        String address = entry.substring(at + 1).trim();
        List<String> capabilities = new ArrayList<>(Arrays.asList(
                "MediaPlayer.Play.Video", "MediaPlayer.Play.Audio", "MediaPlayer.Display.Image"));
        for (String format : System.getProperty("stubtv.subtitles", "SRT,WebVTT").split(",")) {
            if (!format.trim().isEmpty()) {
                capabilities.add("MediaPlayer.Subtitle." + format.trim());
            }
        }
        DeviceService service = new StandInTvService(System.getProperty("stubtv.service", "DLNA"),
                new ServiceDescription(address, null), capabilities);
        return new ConnectableDevice(entry, name, Collections.singletonList(service));
    }
}
