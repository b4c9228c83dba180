/*
 * Maps station display names to lowercase station codes; Settings uses it to turn the chosen town
 * name into the code saved as HOME_TOWN. The map is static and is filled by init the first time
 * getSSC runs. getCode runs getSSC itself when needed, so callers may use getCode alone without
 * calling getSSC first. Lookups are exact, case-sensitive matches on the names written here, so a
 * town name shown in the settings spinner gets a code only if it is spelled exactly as a key in
 * this map.
 */
package com.evrolix.utility.indianrail;

import java.util.HashMap;

public class StaticStationCodes {

    /**
     * Stays null until getSSC first runs; its null state is the only sign that the map has not
     * been filled yet.
     */
    private static StaticStationCodes               _instance = null;

    /**
     * Shared by every caller; only init writes to it, through setCode, and nothing removes
     * entries.
     */
    private static HashMap<String, String> codes     = new HashMap<String, String>();

    private StaticStationCodes() {
    }

    /**
     * The first call creates the instance and fills the map; later calls return that same instance
     * and leave the map untouched.
     */
    public static StaticStationCodes getSSC() {
        if(_instance == null) {
            _instance = new StaticStationCodes();
            init();
        }
        return _instance;
    }

    private static void init() {
        // Keys must match the shown town names character for character; the values are what
        // SevenDays puts into the remote file name.
        setCode("Agra Cantt", "agc");
        setCode("Ahmedabad", "adi");
        setCode("Ajmer Jn", "aii");
        setCode("Akola", "ak");
        setCode("Alipur Duar Jn", "apdj");
        setCode("Allahabad", "ald");
        setCode("Alwaye", "awy");
        setCode("Asansol Jn", "asn");
        setCode("Aurangabad", "awb");
        setCode("Bangalore Cy Jn", "sbc");
        setCode("Bareilly", "be");
        setCode("Baroda", "brc");
        setCode("Bhagalpur", "bgp");
        setCode("Bhopal", "bpl");
        setCode("Bhubaneshwar", "bbs");
        setCode("Bhusaval", "bsl");
        setCode("Bilaspur Jn", "bsp");
        setCode("Calicut", "clt");
        setCode("Chandigarh", "cdg");
        setCode("Coimbatore Jn", "cbe");
        setCode("Chengannur", "cngr");
        setCode("Chhapra", "cpr");
        setCode("Chennai Central", "mas");
        setCode("Cuttak", "ctc");
        setCode("Darbhanga", "dbg");
        setCode("Dehradun", "ddn");
        setCode("Dhanbad", "dhn");
        setCode("Dindigul Jn", "dg");
        setCode("Durg", "durg");
        setCode("Ernakulam Jn", "ers");
        setCode("Erode Jn", "ed");
        setCode("Gaya", "gaya");
        setCode("Ghaziabad", "gzb");
        setCode("Gorakhpur", "gkp");
        setCode("Guntur", "gnt");
        setCode("Guwahati", "ghy");
        setCode("Gwalior", "gwl");
        setCode("Haridwar Jn", "hw");
        setCode("Hatia", "hte");
        setCode("Howrah Jn", "hwh");
        setCode("Hubli", "ubl");
        setCode("Hydrabad", "hyb");
        setCode("Indore Jn BG", "indb");
        setCode("Jabalpur", "jbp");
        setCode("Jaipur", "jp");
        setCode("Jalandhar City", "juc");
        setCode("Jammu Tawi", "jat");
        setCode("Jhansi Jn", "jhs");
        setCode("Jodhpur Jn", "ju");
        setCode("Kanpur", "cnb");
        setCode("Katihar", "kir");
        setCode("Katni", "kte");
        setCode("Katpadi", "kpd");
        setCode("Kharagpur Jn", "kgp");
        setCode("Kota", "kota");
        setCode("Kumbakonam", "kmu");
        setCode("Lucknow", "lko");
        setCode("Ludhiana", "ldh");
        setCode("Madgaon", "mao");
        setCode("Madurai", "mdu");
        setCode("Malda Town", "mldt");
        setCode("Mangalore Central", "maq");
        setCode("Manmad", "mmr");
        setCode("Mathura Jn", "mtj");
        setCode("Mayiladuturai", "mv");
        setCode("Moradabad", "mb");
        setCode("Mughal Sarai Jn", "mgs");
        setCode("Mumbai CST", "cstm");
        setCode("Mumbai Central", "bct");
        setCode("Muzaffarpur", "mfp");
        setCode("Mysore", "mys");
        setCode("Nagpur", "ngp");
        setCode("Nagracoil Jn", "ncj");
        setCode("Nagappattinam", "ngt");
        setCode("Nanded", "ned");
        setCode("Nasik Road", "nk");
        setCode("Nellore", "nlr");
        setCode("New Delhi", "ndls");
        setCode("New Jalpaiguri", "njp");
        setCode("Palghat Jn", "pgt");
        setCode("Patna Jn", "pnbe");
        setCode("Pune", "pune");
        setCode("Puri", "puri");
        setCode("Quilon", "qln");
        setCode("Raipur Jn", "r");
        setCode("Rajahmundry", "rjy");
        setCode("Rajkot", "rjt");
        setCode("Rameswaram", "rmm");
        setCode("Ranchi", "rnc");
        setCode("Ratlam Jn", "rtm");
        setCode("Rourkella", "rou");
        setCode("Salem Jn", "sa");
        setCode("Satna", "sta");
        setCode("Sealdah", "sdah");
        setCode("Secunderabad", "sc");
        setCode("Siwan Jn", "sv");
        setCode("Solapur", "sur");
        setCode("Surat", "st");
        setCode("Tata", "tata");
        setCode("Tellycherry", "tly");
        setCode("Tiruchchirapali", "tpj");
        setCode("Trichur", "tcr");
        setCode("Tirunelveli", "ten");
        setCode("Tirupati", "tpty");
        setCode("Tiruppur", "tup");
        setCode("Tiruvalla", "trvl");
        setCode("Trivandrum", "tvc");
        setCode("Tuticorin", "tn");
        setCode("Udaipur", "udz");
        setCode("Ujjain Jn", "ujn");
        // Baroda and Vadodara Jn both map to "brc", so these two shown names save the same code.
        setCode("Vadodara Jn", "brc");
        setCode("Vapi", "vapi");
        setCode("Varanasi", "bsb");
        setCode("Vijayawada Jn", "bza");
        setCode("Virudunagar", "vpt");
        setCode("Vishakhapatnam", "vskp");
    }

    /**
     * HashMap.put replaces an earlier value under the same name, so a repeated key would keep only
     * its last code.
     */
    private static void setCode(final String key, final String code) {
        codes.put(key, code);
    }

    /**
     * Returns null for any name not in the map, including a null key, and the caller stores that
     * null as the code.
     */
    public static String getCode(final String key) {
        // Fills the map on first use, so a lookup never finds it empty just because getSSC was not
        // called first.
        if(_instance == null) getSSC();
        return codes.get(key);
    }
}
