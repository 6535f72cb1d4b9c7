/*
 * Holds the details of one Wi-Fi network as read-only values and provides comparators for sorting
 * lists of them. The id, level and priority comparators put the higher value first and fall back
 * to a case-insensitive SSID order on ties. The SSID and open comparators order alphabetically by
 * SSID and by security text respectively.
 */
package fr.pb.freewifispot;

import java.util.Comparator;

public class NetworksClass implements Comparable {

	private int id;
	private String ssid, bssid, security, canal;
	private int etat, level, prio;
	private boolean hide;

	/**
	 * Higher id first: comparing ids 5 and 2 returns -1, so 5 sorts before 2; equal ids are
	 * ordered by SSID ignoring case.
	 */
	public static final Comparator<NetworksClass> KNOWN_COMPARATOR = new Comparator<NetworksClass>() {
		public int compare(NetworksClass p1, NetworksClass p2) {
			return (p1.id == p2.id ? p1.ssid.compareToIgnoreCase(p2.ssid)
					: (p1.id < p2.id ? 1 : -1));
		}
	};

	/**
	 * Stronger signal first, by the same rule as the id comparator: levels 3 and 1 give -1, so 3
	 * sorts first.
	 */
	public static final Comparator<NetworksClass> LEVEL_COMPARATOR = new Comparator<NetworksClass>() {
		public int compare(NetworksClass p1, NetworksClass p2) {
			return (p1.level == p2.level ? p1.ssid.compareToIgnoreCase(p2.ssid)
					: (p1.level < p2.level ? 1 : -1));
		}
	};

	/**
	 * Higher priority value first, with SSID order ignoring case on ties.
	 */
	public static final Comparator<NetworksClass> PRIO_COMPARATOR = new Comparator<NetworksClass>() {
		public int compare(NetworksClass p1, NetworksClass p2) {
			return (p1.prio == p2.prio ? p1.ssid.compareToIgnoreCase(p2.ssid)
					: (p1.prio < p2.prio ? 1 : -1));
		}
	};

	public static final Comparator<NetworksClass> SSID_COMPARATOR = new Comparator<NetworksClass>() {
		public int compare(NetworksClass p1, NetworksClass p2) {
			// Both branches return the same case-insensitive SSID comparison, so the order is
			// plainly alphabetical by SSID.
			return (p1.Ssid() == p2.Ssid() ? p1.ssid.compareToIgnoreCase(p2.ssid)
					: (p1.ssid.compareToIgnoreCase(p2.ssid)));
		}
	};

	public static final Comparator<NetworksClass> OPEN_COMPARATOR = new Comparator<NetworksClass>() {
		public int compare(NetworksClass p1, NetworksClass p2) {
			// Both branches compare the security strings ignoring case, so networks group by
			// security text; an empty security string sorts before any non-empty one.
			return (p1.Ssid() == p2.Ssid() ? p1.security
					.compareToIgnoreCase(p2.security) : (p1.security
					.compareToIgnoreCase(p2.security)));
		}
	};

	/**
	 * level and etat arrive as Integer objects and are unboxed into the int fields.
	 */
	public NetworksClass(int id, String ssid, String bssid, String security,
			Integer level, Integer etat, String canal, int prio, boolean hide) {
		this.id = id;
		this.ssid = ssid;
		this.bssid = bssid;
		this.security = security;
		this.canal = canal;
		this.etat = etat;
		this.level = level;
		this.prio = prio;
		this.hide = hide;
	}

	String Ssid() {
		return ssid;
	}

	String Bsid() {
		return bssid;
	}

	String Security() {
		return security;
	}

	String Canal() {
		return canal;
	}

	int Id() {
		return id;
	}

	int Level() {
		return level;
	}

	int Etat() {
		return etat;
	}

	int Prio() {
		return prio;
	}

	boolean hide() {
		return hide;
	}

	public int compareTo(Object another) {
		return 0;
	}


}
