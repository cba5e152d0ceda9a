/*
 * Plain record for one access point entry; APAdapter reads its package-visible fields directly.
 */
package kr.co.lantavio.mbox;

class AP {
    String ssid;
    String bssid;
    String secretWay;
    int rssi;
    boolean saved;
    boolean activated;

    public AP() {
        ssid = null;
        bssid = null;
        secretWay = null;
        rssi = -1;
        saved = false;
        activated = false;
    }
    /**
     * Starts from the same defaults as the no-argument constructor, so a null other gives a blank
     * entry with rssi -1. Otherwise it copies the flags and rssi and gives each non-null string a
     * new String.
     */
    public AP(AP other) {
        ssid = null;
        bssid = null;
        secretWay = null;
        rssi = -1;
        saved = false;
        activated = false;
        if(other != null) {
            activated = other.activated;
            saved = other.saved;
            rssi = other.rssi;

            ssid = other.ssid == null ? null : new String(other.ssid);
            bssid = other.bssid == null ? null : new String(other.bssid);
            secretWay = other.secretWay == null ? null : new String(other.secretWay);
        }
    }
}
