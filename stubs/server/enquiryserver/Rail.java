// Stand-in that replaces www.indianrail.gov.in and www.railyatri.in for this project:
// the stations, trains, seats, bookings and running reports of data.txt, and the sums made over them.
package enquiryserver;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;

final class Rail {
	static final ZoneOffset IST = ZoneOffset.ofHoursMinutes(5, 30);
	static final List<String> QUOTAS = List.of("GN", "CK", "LD", "DF", "FT", "DP", "HP", "PH", "SS", "YU");
	static final Map<String, String> COACH = Map.of("1A", "H", "2A", "A", "3A", "B", "3E", "M", "CC", "C", "FC", "F", "SL", "S", "2S", "D");
	static final List<String> LADDER = List.of("SL", "3A", "2A", "1A");
	static final int PER_COACH = 6;

	static final class Stop {                                         // times in minutes after midnight, -1 = none
		final String code;
		final int arr, dep, day, km;
		Stop(String[] f) { code = f[1]; arr = minutes(f[2]); dep = minutes(f[3]); day = Integer.parseInt(f[4]); km = Integer.parseInt(f[5]); }
	}

	static final class Train {
		String no, name;
		final List<Stop> stops = new ArrayList<>();
		final Map<String, int[]> seats = new LinkedHashMap<>();       // class -> {general, tatkal}
		int at(String code) {
			for (int i = 0; i < stops.size(); i++) if (stops.get(i).code.equalsIgnoreCase(code)) return i;
			return -1;
		}
	}

	static final class Booking {
		final String pnr, train, from, to, cls, quota;
		final LocalDate date;
		final int pax;
		final boolean cancelled;
		Booking(String[] f) {
			pnr = f[1]; train = f[2]; date = LocalDate.parse(f[3]); from = f[4]; to = f[5]; cls = f[6]; quota = f[7];
			pax = Integer.parseInt(f[8]);
			cancelled = f.length > 9 && f[9].equals("CAN");
		}
	}

	final Map<String, String> stations = new LinkedHashMap<>();       // code -> name
	final Map<String, Train> trains = new LinkedHashMap<>();
	final Map<String, Double> rates = new HashMap<>();
	final List<Booking> bookings = new ArrayList<>();
	final List<String[]> reports = new ArrayList<>();                 // train, date or *, code, arrival delay, departure delay

	static Rail load() throws IOException {
		Rail r = new Rail();
		Train t = null;
		try (InputStream in = EnquiryServer.class.getResourceAsStream("data.txt")) {
			if (in == null) throw new FileNotFoundException("enquiryserver/data.txt not on the class path");
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] f = line.split("\\|");
				switch (f[0]) {
					case "S" -> r.stations.put(f[2], f[1]);
					case "T" -> {
						t = new Train();
						t.no = f[1];
						t.name = f[2];
						for (String c : f[3].split(" ")) {
							String[] p = c.split(":");
							t.seats.put(p[0], new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2])});
						}
						r.trains.put(t.no, t);
					}
					case "P" -> t.stops.add(new Stop(f));
					case "F" -> r.rates.put(f[1], Double.parseDouble(f[2]));
					case "B" -> r.bookings.add(new Booking(f));
					case "L" -> r.reports.add(Arrays.copyOfRange(f, 1, 6));
					default -> throw new IOException("bad data line: " + line);
				}
			}
		}
		return r;
	}

	static int minutes(String hm) {
		return hm.equals("-") ? -1 : Integer.parseInt(hm.substring(0, 2)) * 60 + Integer.parseInt(hm.substring(3));
	}

	static String hm(int m) { return m < 0 ? null : String.format("%02d:%02d", m / 60, m % 60); }

	/** Arrival at the stop for the run that started on run, or null; a departure before the arrival is the next day. */
	static LocalDateTime arrival(Stop s, LocalDate run) {
		return s.arr < 0 ? null : run.atStartOfDay().plusDays(s.day - 1).plusMinutes(s.arr);
	}

	static LocalDateTime departure(Stop s, LocalDate run) {
		if (s.dep < 0) return null;
		int day = s.day - 1 + (s.arr >= 0 && s.dep < s.arr ? 1 : 0);
		return run.atStartOfDay().plusDays(day).plusMinutes(s.dep);
	}

	/** The real clock in IST, or the system property enquiryserver.now (yyyy-MM-ddTHH:mm, IST) when set. */
	static LocalDateTime now() {
		String p = System.getProperty("enquiryserver.now");
		return p != null && !p.isBlank() ? LocalDateTime.parse(p.trim()) : LocalDateTime.now(IST);
	}

	static boolean tatkal(String quota) { return "CK".equals(quota); }

	static int seats(Train t, String cls, String quota) {
		int[] s = t.seats.get(cls);
		return s == null ? 0 : s[tatkal(quota) ? 1 : 0];
	}

	Booking booking(String pnr) {
		for (Booking b : bookings) if (b.pnr.equals(pnr)) return b;
		return null;
	}

	/** Status of passenger n (0 based) of b: at booking time (cancelled bookings still counted) or now. */
	String status(Booking b, int n, boolean atBooking) {
		if (!atBooking && b.cancelled) return "CAN";
		int p = n + 1;
		for (Booking o : bookings) {
			if (o == b) break;
			if (o.train.equals(b.train) && o.date.equals(b.date) && o.cls.equals(b.cls)
					&& tatkal(o.quota) == tatkal(b.quota) && (atBooking || !o.cancelled)) p += o.pax;
		}
		Train t = trains.get(b.train);
		int seats = seats(t, b.cls, b.quota);
		if (p > seats) return "W/L " + (p - seats);
		int k = p + (tatkal(b.quota) ? seats(t, b.cls, "GN") : 0) - 1;   // tatkal berths follow the general ones
		String berth = COACH.get(b.cls) + (k / PER_COACH + 1) + ", " + (k % PER_COACH + 1);
		return atBooking ? berth : "CNF " + berth;
	}

	boolean confirmed(Booking b) {
		for (int i = 0; i < b.pax; i++) if (!status(b, i, false).startsWith("CNF")) return false;
		return true;
	}

	static boolean overlaps(Train t, Booking b, int from, int to) { return t.at(b.from) < to && from < t.at(b.to); }

	/** Passengers of the bookings not cancelled on that run and class whose journey overlaps stops from..to, of the quota's pool or of both pools (quota null). */
	int used(Train t, LocalDate d, String cls, String quota, int from, int to) {
		int n = 0;
		for (Booking b : bookings)
			if (!b.cancelled && b.train.equals(t.no) && b.date.equals(d) && b.cls.equals(cls)
					&& (quota == null || tatkal(quota) == tatkal(b.quota)) && overlaps(t, b, from, to)) n += b.pax;
		return n;
	}

	int left(Train t, LocalDate d, String cls, String quota, int from, int to) {
		return seats(t, cls, quota) - used(t, d, cls, quota, from, to);
	}

	/** AVAILABLE n while seats are left, else the waiting-list number the next passenger would get. */
	static String avail(int left) { return left > 0 ? "AVAILABLE " + left : "WL " + (1 - left); }

	int vacant(Train t, LocalDate d, String cls, int from, int to) {
		return Math.max(0, seats(t, cls, "GN") + seats(t, cls, "CK") - used(t, d, cls, null, from, to));
	}

	/** Confirmed bookings of a lower class moved into the next class's vacant berths, in booking order: {pnr, from class, to class}. */
	List<String[]> upgrades(Train t, LocalDate d) {
		List<String[]> out = new ArrayList<>();
		List<Booking> moved = new ArrayList<>();
		for (Booking b : bookings) {
			int i = LADDER.indexOf(b.cls);
			if (!b.train.equals(t.no) || !b.date.equals(d) || i < 0 || i == LADDER.size() - 1) continue;
			String up = LADDER.get(i + 1);
			if (!t.seats.containsKey(up) || !confirmed(b)) continue;
			int from = t.at(b.from), to = t.at(b.to), free = vacant(t, d, up, from, to);
			for (int k = 0; k < moved.size(); k++)
				if (out.get(k)[2].equals(up) && overlaps(t, moved.get(k), from, to)) free -= moved.get(k).pax;
			if (free < b.pax) continue;
			moved.add(b);
			out.add(new String[] {b.pnr, b.cls, up});
		}
		return out;
	}
}
