// Stand-in that replaces www.indianrail.gov.in and www.railyatri.in for this project:
// builds each answer (HTML of the cgi pages, JSON of RailYatri.ashx) from the request and the data.
package enquiryserver;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * Builds the answers that the enquiry server replacement sends, as HTML for the cgi pages and JSON
 * for RailYatri.ashx, from a request's form fields and the data held in Rail. The cgi methods read
 * lccp_ fields trimmed, with codes upper-cased. They check the train, stops and class through
 * train and segment, which throw IllegalArgumentException, and they wrap tables of tr rows in
 * page. yatri chooses schedule, running or arrivals by RequestType and returns an empty JSON array
 * for an unknown type or any RuntimeException. date turns a day and month into the next such date
 * from today, today included.
 */
final class Answers {
	static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	final Rail rail;

	Answers(Rail rail) { this.rail = rail; }

	// ---- HTML helpers

	static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String page(String body) { return "<html><body>" + body + "</body></html>\n"; }

	static String error(String message) { return page("<p class=\"error\">" + esc(message) + "</p>"); }

	/** A row of cells given as class, value, class, value...; the row's own class when cls is not null. */
	static String tr(String cls, Object... cells) {
		StringBuilder sb = new StringBuilder(cls == null ? "<tr>" : "<tr class=\"" + cls + "\">");
		for (int i = 0; i < cells.length; i += 2) sb.append("<td class=\"").append(cells[i]).append("\">").append(esc(cells[i + 1])).append("</td>");
		return sb.append("</tr>").toString();
	}

	static String table(String cls, String head, CharSequence rows) {
		StringBuilder sb = new StringBuilder("<table class=\"" + cls + "\"><tr>");
		for (String h : head.split(",")) sb.append("<th>").append(esc(h)).append("</th>");
		return sb.append("</tr>").append(rows).append("</table>").toString();
	}

	static String get(Map<String, String> f, String key) { return f.getOrDefault(key, "").trim(); }

	static String up(Map<String, String> f, String key) { return get(f, key).toUpperCase(); }

	/** Day and month of the form, in the year of the next such date from today (today included). */
	static LocalDate date(Map<String, String> f) {
		int d = Integer.parseInt(get(f, "lccp_day")), m = Integer.parseInt(get(f, "lccp_month"));
		LocalDate today = Rail.now().toLocalDate();
		for (int y = today.getYear(); ; y++) {
			try {
				LocalDate x = LocalDate.of(y, m, d);
				if (!x.isBefore(today)) return x;
			} catch (DateTimeException e) {
				if (y > today.getYear() + 8) throw e;
			}
		}
	}

	String name(String code) { return rail.stations.getOrDefault(code, code); }

	/** The train, or an exception whose message becomes the error paragraph. */
	Rail.Train train(String no) {
		Rail.Train t = rail.trains.get(no);
		if (t == null) throw new IllegalArgumentException("Train number " + no + " does not exist");
		return t;
	}

	/** Indexes of the two stops on t, source before destination; with cls, the class must be on t. */
	static int[] segment(Rail.Train t, String src, String dst, String cls) {
		int a = t.at(src), b = t.at(dst);
		if (a < 0 || b < 0) throw new IllegalArgumentException("Train " + t.no + " does not stop at " + (a < 0 ? src : dst));
		if (a >= b) throw new IllegalArgumentException("Train " + t.no + " does not go from " + src + " to " + dst);
		if (!t.seats.containsKey(cls)) throw new IllegalArgumentException("Class " + cls + " is not available on train " + t.no);
		return new int[] {a, b};
	}

	// ---- cgi answers (www.indianrail.gov.in)

	String pnr(Map<String, String> f) {
		String no = get(f, "lccp_pnrno1");
		if (!no.matches("\\d{10}")) return error("Please enter a valid 10 digit PNR number");
		Rail.Booking b = rail.booking(no);
		if (b == null) return error("PNR number " + no + " is not valid or has been flushed");
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < b.pax; i++)
			rows.append(tr("passenger", "passenger", "Passenger " + (i + 1), "booking", rail.status(b, i, true), "current", rail.status(b, i, false)));
		return page(table("pnr", "PNR Number,Train Number,Train Name,Date of Journey,From,To,Class,Quota",
				tr(null, "pnrno", no, "trn", b.train, "name", rail.trains.get(b.train).name, "date", DMY.format(b.date),
						"from", b.from, "to", b.to, "class", b.cls, "quota", b.quota))
				+ table("passengers", "S. No.,Booking Status,Current Status", rows));
	}

	String trainPath(Map<String, String> f) {
		Rail.Train t = train(get(f, "lccp_trn_no"));
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < t.stops.size(); i++) {
			Rail.Stop s = t.stops.get(i);
			rows.append(tr("stop", "sno", i + 1, "code", s.code, "name", name(s.code), "arr", s.arr < 0 ? "Source" : Rail.hm(s.arr),
					"dep", s.dep < 0 ? "Destination" : Rail.hm(s.dep), "km", s.km, "day", s.day));
		}
		return page(table("train", "Train Number,Train Name", tr(null, "trn", t.no, "name", t.name))
				+ table("schedule", "S. No.,Station Code,Station Name,Arrival,Departure,Distance,Day", rows));
	}

	String between(Map<String, String> f) {
		String src = up(f, "lccp_src_stncode"), dst = up(f, "lccp_dstn_stncode"), cls = up(f, "lccp_classopt");
		boolean all = cls.isEmpty() || cls.equals("ZZ");
		StringBuilder rows = new StringBuilder();
		for (Rail.Train t : rail.trains.values()) {
			int a = t.at(src), b = t.at(dst);
			if (a >= 0 && b > a && (all || t.seats.containsKey(cls)))
				rows.append(tr("train", "trn", t.no, "name", t.name, "dep", Rail.hm(t.stops.get(a).dep), "arr", Rail.hm(t.stops.get(b).arr),
						"classes", String.join(" ", t.seats.keySet())));
		}
		if (rows.length() == 0) return error("No direct trains between " + src + " and " + dst + (all ? "" : " in class " + cls));
		return page(table("trains", "Train Number,Train Name,Departure,Arrival,Classes", rows));
	}

	static String info(Rail.Train t, LocalDate d, String src, String dst, String cls, String quota) {
		Object[] cells = {"trn", t.no, "name", t.name, "date", DMY.format(d), "src", src, "dst", dst, "class", cls, "quota", quota};
		return table("info", "Train Number,Train Name,Date,From,To,Class" + (quota == null ? "" : ",Quota"), tr(null, Arrays.copyOf(cells, quota == null ? 12 : 14)));
	}

	String availability(Map<String, String> f) {
		Rail.Train t = train(get(f, "lccp_trnno"));
		String src = up(f, "lccp_srccode"), dst = up(f, "lccp_dstncode"), cls = up(f, "lccp_class1"), quota = up(f, "lccp_quota");
		LocalDate d = date(f);
		int[] seg = segment(t, src, dst, cls);
		if (!Rail.QUOTAS.contains(quota)) throw new IllegalArgumentException("Quota " + quota + " is not valid");
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 6; i++)
			rows.append(tr("day", "date", DMY.format(d.plusDays(i)), "status", Rail.avail(rail.left(t, d.plusDays(i), cls, quota, seg[0], seg[1]))));
		return page(info(t, d, src, dst, cls, quota) + table("avl", "Date,Class " + cls, rows));
	}

	String fare(Map<String, String> f) {
		Rail.Train t = train(get(f, "lccp_trnno"));
		String src = up(f, "lccp_srccode"), dst = up(f, "lccp_dstncode"), cls = up(f, "lccp_classopt");
		int[] seg = segment(t, src, dst, cls);
		int age = get(f, "lccp_age").isEmpty() ? 30 : Integer.parseInt(get(f, "lccp_age"));
		int km = t.stops.get(seg[1]).km - t.stops.get(seg[0]).km;
		double factor = age < 5 ? 0 : age <= 11 ? 0.5 : age == 60 ? 0.6 : age >= 61 ? 0.5 : 1;
		return page(table("fare", "Train Number,Train Name,From,To,Distance,Class,Age,Fare", tr(null, "trn", t.no, "name", t.name,
				"src", src, "dst", dst, "distance", km, "class", cls, "age", age, "fare", Math.round(km * rail.rates.get(cls) * factor))));
	}

	String stationCode(Map<String, String> f) {
		String text = get(f, "lccp_stnname").toLowerCase();
		StringBuilder rows = new StringBuilder();
		for (Map.Entry<String, String> e : rail.stations.entrySet())
			if (!text.isEmpty() && e.getValue().toLowerCase().startsWith(text)) rows.append(tr("stn", "name", e.getValue(), "code", e.getKey()));
		if (rows.length() == 0) return error(text.isEmpty() ? "Please enter a station name" : "No station name starts with " + get(f, "lccp_stnname"));
		return page(table("stations", "Station Name,Station Code", rows));
	}

	String vacant(Map<String, String> f) {
		Rail.Train t = train(get(f, "lccp_trnno"));
		String src = up(f, "lccp_srccode"), dst = up(f, "lccp_dstncode"), cls = up(f, "lccp_class");
		LocalDate d = date(f);
		int[] seg = segment(t, src, dst, cls);
		return page(info(t, d, src, dst, cls, null) + "<p class=\"vacant\">Vacant berths: " + rail.vacant(t, d, cls, seg[0], seg[1]) + "</p>");
	}

	String upgrade(Map<String, String> f) {
		Rail.Train t = train(get(f, "lccp_trnno"));
		LocalDate d = date(f);
		StringBuilder rows = new StringBuilder();
		for (String[] u : rail.upgrades(t, d)) rows.append(tr(null, "pnr", u[0], "from", u[1], "to", u[2]));
		String head = table("info", "Train Number,Train Name,Date", tr(null, "trn", t.no, "name", t.name, "date", DMY.format(d)));
		if (rows.length() == 0) return page(head + "<p class=\"none\">No upgrades for train " + t.no + " on " + DMY.format(d) + "</p>");
		return page(head + table("upgrade", "PNR Number,From Class,To Class", rows));
	}

	/** The page of the path prefix (7days_avlpress_, 7days_avlpress_ck_ or avlpress_) for the trains leaving a town. */
	String town(String code, String prefix) {
		code = code.toUpperCase();
		if (!rail.stations.containsKey(code)) return error("Station code " + code + " is not valid");
		LocalDate today = Rail.now().toLocalDate();
		boolean earliest = prefix.startsWith("avl");
		String quota = prefix.contains("_ck_") ? "CK" : "GN", head = "Train Number,Train Name,Class";
		if (earliest) head += ",Earliest Date,Status";
		else for (int i = 0; i < 7; i++) head += "," + DMY.format(today.plusDays(i));
		StringBuilder rows = new StringBuilder();
		for (Rail.Train t : rail.trains.values()) {
			int a = t.at(code), b = t.stops.size() - 1;
			if (a < 0 || a == b) continue;
			for (String cls : t.seats.keySet()) {
				List<Object> cells = new ArrayList<>(List.of("trn", t.no, "name", t.name, "class", cls));
				int left = 0, i = 0;
				if (earliest) {
					while (i <= 120 && (left = rail.left(t, today.plusDays(i), cls, quota, a, b)) <= 0) i++;
					cells.addAll(i > 120 ? List.of("date", "-", "status", "NOT AVAILABLE") : List.of("date", DMY.format(today.plusDays(i)), "status", Rail.avail(left)));
				} else {
					for (; i < 7; i++) cells.addAll(List.of("status", Rail.avail(rail.left(t, today.plusDays(i), cls, quota, a, b))));
				}
				rows.append(tr("train", cells.toArray()));
			}
		}
		if (rows.length() == 0) return error("No trains leave " + code);
		String title = (earliest ? "Earliest availability" : quota.equals("CK") ? "Tatkal availability for 7 days" : "Availability for 7 days")
				+ " from " + code + " (" + name(code) + ")";
		return page("<h3 class=\"town\">" + esc(title) + "</h3>" + table("avl", head, rows));
	}

	// ---- RailYatri.ashx answers (www.railyatri.in), JSON

	static String q(String s) { return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

	static String stamp(LocalDateTime t) { return q(t == null ? null : STAMP.format(t.atOffset(Rail.IST))); }

	String yatri(Map<String, String> f) {
		try {
			switch (get(f, "RequestType")) {
				case "Schedule": return schedule(rail.trains.get(get(f, "train_number_variable")), LocalDate.parse(get(f, "date_variable")));
				case "LocationFullStatus": return running(rail.trains.get(get(f, "t")), LocalDate.parse(get(f, "s")), up(f, "codes"));
				case "StationArrivals": return arrivals(up(f, "station_code"), hours(f, "hour_since", 0), hours(f, "hour_upto", 4));
				default: return "[]";
			}
		} catch (RuntimeException e) {
			return "[]";
		}
	}

	static int hours(Map<String, String> f, String key, int dflt) { return get(f, key).isEmpty() ? dflt : Integer.parseInt(get(f, key)); }

	String schedule(Rail.Train t, LocalDate run) {
		if (t == null) return "[]";
		StringJoiner out = new StringJoiner(",", "[", "]");
		for (Rail.Stop s : t.stops)
			out.add("{\"station_code\":" + q(s.code) + ",\"station_name\":" + q(name(s.code)) + ",\"distance_from_source\":" + s.km
					+ ",\"sta\":" + stamp(Rail.arrival(s, run)) + ",\"std\":" + stamp(Rail.departure(s, run)) + ",\"stop\":true}");
		return out.toString();
	}

	String running(Rail.Train t, LocalDate run, String codes) {
		if (t == null) return "[]";
		List<String> wanted = Arrays.asList(codes.replace(" ", "").split(","));
		StringJoiner out = new StringJoiner(",", "[", "]");
		for (Rail.Stop s : t.stops) {
			for (String[] r : rail.reports) {
				if (!wanted.contains(s.code) || !r[0].equals(t.no) || !r[2].equals(s.code) || !(r[1].equals("*") || r[1].equals(run.toString()))) continue;
				int ad = Integer.parseInt(r[3]), dd = Integer.parseInt(r[4]);
				LocalDateTime a = Rail.arrival(s, run), d = Rail.departure(s, run);
				out.add("{\"station_code\":" + q(s.code) + ",\"ata\":" + stamp(a == null ? null : a.plusMinutes(ad)) + ",\"atd\":"
						+ stamp(d == null ? null : d.plusMinutes(dd)) + ",\"arrival_delay\":" + ad + ",\"departure_delay\":" + dd + "}");
				break;
			}
		}
		return "[{\"train_number\":" + q(t.no) + ",\"start_date\":" + q(run.toString()) + ",\"station_updates\":" + out + "}]";
	}

	/** Trains reaching the station (leaving it, where they start there) within [now + since, now + upto] hours; runs from 3 days ago on. */
	String arrivals(String code, int since, int upto) {
		LocalDateTime now = Rail.now(), from = now.plusHours(since), to = now.plusHours(upto);
		TreeMap<String, String> out = new TreeMap<>();
		for (Rail.Train t : rail.trains.values()) {
			int i = t.at(code);
			if (i < 0) continue;
			Rail.Stop s = t.stops.get(i);
			for (LocalDate run = now.toLocalDate().minusDays(3); !run.isAfter(to.toLocalDate()); run = run.plusDays(1)) {
				LocalDateTime a = Rail.arrival(s, run), d = Rail.departure(s, run), when = a != null ? a : d;
				if (!when.isBefore(from) && !when.isAfter(to))
					out.put(when + t.no, "{\"train_number\":" + q(t.no) + ",\"train_name\":" + q(t.name) + ",\"scheduled_arrival\":" + stamp(a)
							+ ",\"scheduled_departure\":" + stamp(d) + ",\"start_dates\":[" + q(run.toString()) + "]}");
			}
		}
		return "[" + String.join(",", out.values()) + "]";
	}
}
