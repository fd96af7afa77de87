package dispatchserver;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * The dispatch server's state (drivers, param sets, manifests, jobs, job stops, pieces, messages),
 * loaded from the data file described at the top of dispatch-data.txt, and the wire forms of its
 * records. Not thread-safe: DispatchServer serializes all access.
 */
class DispatchData
{
	// Job-stop field indexes (JobStopItem)
	static final int STATUS = 5, PIECES = 6, SHIPTO = 29, SEQ = 41;
	/** Job-stop fields that travel as dictionary pointers, in dictionary type order 0..5. */
	static final int[] POINTERS = { 10, 11, 12, 13, 18, 25 };
	/** Job-stop fields copied from the location record fields 2..8 and from the job fields JOB_FROM. */
	private static final int[] LOC_TO = { 10, 11, 12, 13, 18, 14, 17 }, JOB_TO = { 1, 8, 9, 19, 21, 22, 23, 25, 27, 30 },
		JOB_FROM = { 0, 1, 13, 5, 10, 11, 12, 8, 14, 9 };
	private static final List<String> LISTS = Arrays.asList("piecetype", "packagetype", "eventtype", "hub", "reason");

	static class Driver { String user, password, id; int paramSet; }
	static class ParamSet { int id, parent; String version, zone, zip; TreeMap<Integer, String> config = new TreeMap<Integer, String>(); }
	static class Manifest { String id, date, name; Driver driver; boolean open = true; }
	static class Message { int id; String driverId, status, header, text, type; }

	static class Job
	{
		/** JobID, JobNumber, JobSequence, JobStatus, OrderID, OrderNumber, NumJobsInOrder, Route, service, customer,
		 *  caller, caller phone, amount charged, driver pay, description */
		String[] f;
		Manifest manifest;
		List<JobStop> stops = new ArrayList<JobStop>();
	}

	static class JobStop
	{
		String[] f = pad(new String[0], 53);
		Job job;
		Manifest manifest;
		int seq;
		/** Each piece: the 17 fields of PieceItem, Reference decoded. */
		List<String[]> pieces = new ArrayList<String[]>();
	}

	final SimpleDateFormat dateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"), date = new SimpleDateFormat("MM/dd/yyyy"),
		time = new SimpleDateFormat("HH:mm");
	String website = "ecdemo";
	final Map<String, Driver> drivers = new LinkedHashMap<String, Driver>();   // by upper-case user name
	final Map<Integer, ParamSet> paramSets = new TreeMap<Integer, ParamSet>();
	final Map<String, Manifest> manifests = new LinkedHashMap<String, Manifest>();
	final Map<String, String[]> locations = new LinkedHashMap<String, String[]>(); // by upper-case ship-to code
	final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
	final Map<String, JobStop> stops = new LinkedHashMap<String, JobStop>();
	final List<Message> messages = new ArrayList<Message>();
	/** The lists sent in param set 0, in LISTS order. */
	final List<List<String>> lists = new ArrayList<List<String>>();
	private final long now = System.currentTimeMillis() / 60000 * 60000;

	DispatchData(String file) throws IOException
	{
		for (int i = 0; i < 5; i++)
			lists.add(new ArrayList<String>());
		List<String> lines = java.nio.file.Files.readAllLines(new File(file).toPath(), java.nio.charset.Charset.forName("UTF-8"));
		for (int n = 0; n < lines.size(); n++)
		{
			String[] t = lines.get(n).trim().split("\\s*\\|\\s*", -1);
			try
			{
				if (t[0].length() > 0 && !t[0].startsWith("#"))
					load(t[0].toLowerCase(), t);
			}
			catch (RuntimeException e)
			{
				throw new IOException(file + ":" + (n + 1) + ": " + e, e);
			}
		}
		for (JobStop st : stops.values())
			if (st.f[PIECES].length() == 0)
				st.f[PIECES] = String.valueOf(st.pieces.size());
	}

	private void load(String k, String[] t)
	{
		if (k.equals("website"))
			website = t[1];
		else if (k.equals("paramset"))
		{
			ParamSet p = new ParamSet();
			p.id = Integer.parseInt(t[1]);
			p.parent = p.id == 0 ? 0 : Integer.parseInt(t[2]);
			p.version = t[3];
			p.zone = t[4];
			p.zip = t[5];
			for (String kv : t[6].split("\\s+"))
				if (kv.length() > 0)
					p.config.put(Integer.valueOf(kv.substring(0, kv.indexOf('!'))), kv.substring(kv.indexOf('!') + 1));
			paramSets.put(p.id, p);
		}
		else if (LISTS.contains(k))
		{
			if (k.equals("piecetype") && t.length > 5)
				t[5] = encode(t[5]);   // the format regexp is MobileDecoded by the client
			lists.get(LISTS.indexOf(k)).add(String.join("+", Arrays.asList(t).subList(1, t.length)));
		}
		else if (k.equals("driver"))
		{
			Driver d = new Driver();
			d.user = t[1];
			d.password = t[2];
			d.id = t[3];
			d.paramSet = Integer.parseInt(t[4]);
			drivers.put(d.user.toUpperCase(), d);
		}
		else if (k.equals("manifest"))
		{
			Manifest m = new Manifest();
			m.id = t[1];
			for (Driver d : drivers.values())
				if (d.id.equals(t[2]))
					m.driver = d;
			if (m.driver == null)
				throw new IllegalArgumentException("unknown driver " + t[2]);
			m.date = dateTime.format(when(t[3]));
			m.name = t[4];
			manifests.put(m.id, m);
		}
		else if (k.equals("location"))
			locations.put(t[1].toUpperCase(), pad(t, 9));
		else if (k.equals("job"))
		{
			Job j = new Job();
			j.manifest = manifests.get(t[1]);
			j.f = Arrays.copyOfRange(pad(t, 18), 2, 18);
			jobs.put(j.f[0], j);
		}
		else if (k.equals("stop"))
		{
			Date w = when(t[4]);
			JobStop st = newStop(t[1], jobs.get(t[2]), t[3], date.format(w), time.format(w), t[5], t[6]);
			String[] f = pad(t, 14);
			st.f[PIECES] = f[7];
			st.f[7] = f[8];     // Weight
			st.f[43] = f[9];    // LateAfter
			st.f[49] = f[10];   // CodAmount
			st.f[28] = f[11].length() > 0 ? f[11] : st.f[28];
			st.f[16] = f[12];   // Note
			st.f[40] = f[13];   // DriverNotes
			if (st.job.manifest != null)
				assign(st, st.job.manifest);
		}
		else if (k.equals("piece"))
		{
			String[] p = pad(new String[0], 17);
			System.arraycopy(t, 2, p, 0, 5);
			p[6] = t[7];
			addPiece(stops.get(t[1]), p);
		}
		else if (k.equals("message"))
		{
			Message m = new Message();
			m.driverId = t[1];
			m.id = Integer.parseInt(t[2]);
			m.status = t[3];
			m.header = dateTime.format(when(t[4]));
			m.type = t[5];
			m.text = t[6];
			messages.add(m);
		}
		else
			throw new IllegalArgumentException("unknown record " + t[0]);
	}

	/** A copy of the fields with at least n of them, missing ones empty. */
	static String[] pad(String[] t, int n)
	{
		String[] a = Arrays.copyOf(t, Math.max(n, t.length));
		for (int i = t.length; i < a.length; i++)
			a[i] = "";
		return a;
	}

	/** "now[+-minutes]" or "<day offset> <HH:mm>" */
	private Date when(String spec)
	{
		if (spec.startsWith("now"))
			return new Date(now + (spec.length() > 3 ? Integer.parseInt(spec.substring(3).trim()) : 0) * 60000L);
		String[] p = spec.split("[\\s:]+");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(p[0]));
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[1]));
		cal.set(Calendar.MINUTE, Integer.parseInt(p[2]));
		return cal.getTime();
	}

	/** A new job stop of the job at the ship-to location, added to the job; not on any manifest yet. */
	JobStop newStop(String id, Job j, String type, String day, String hhmm, String status, String shipTo)
	{
		String[] loc = locations.get(shipTo.toUpperCase());
		JobStop st = new JobStop();
		String[] f = st.f;
		for (int i = 0; i < LOC_TO.length; i++)
			f[LOC_TO[i]] = loc[i + 2];
		for (int i = 0; i < JOB_TO.length; i++)
			f[JOB_TO[i]] = j.f[JOB_FROM[i]];
		f[0] = id;
		f[2] = type;
		f[3] = day;
		f[4] = hhmm;
		f[STATUS] = status;
		f[28] = type.equals("P") ? "False" : "True";   // PodRequired
		f[SHIPTO] = loc[1];
		st.job = j;
		j.stops.add(st);
		f[42] = String.valueOf(j.stops.size());        // JobStopSequence
		stops.put(id, st);
		return st;
	}

	/** Adds the piece; a pickup piece is also added, for delivery, to its linked job stop. */
	void addPiece(JobStop st, String[] p)
	{
		if (p[9].length() == 0)
			p[9] = "0";   // PieceFormatID, keeps the record's field count safe
		st.pieces.add(p);
		JobStop linked = stops.get(p[6]);
		if (p[4].equals("P") && linked != null && findPiece(linked, p[0], "D") == null)
		{
			String[] d = p.clone();
			d[4] = "D";
			d[5] = d[8] = d[12] = "";
			d[6] = st.f[0];
			linked.pieces.add(d);
		}
	}

	static String[] findPiece(JobStop st, String ref, String action)
	{
		for (String[] p : st.pieces)
			if (p[0].equals(ref) && (action.length() == 0 || p[4].equals(action)))
				return p;
		return null;
	}

	/** Puts the job stop at the end of the manifest. */
	void assign(JobStop st, Manifest m)
	{
		int max = 0;
		for (JobStop s : stops.values())
			if (s.manifest == m)
				max = Math.max(max, s.seq);
		st.manifest = m;
		st.seq = max + 1;
	}

	List<JobStop> stopsOf(Manifest m)
	{
		TreeMap<Integer, JobStop> sorted = new TreeMap<Integer, JobStop>();   // by ManifestSequence
		for (JobStop s : stops.values())
			if (s.manifest == m)
				sorted.put(s.seq, s);
		return new ArrayList<JobStop>(sorted.values());
	}

	/** The param set chunk (ParameterSet), padded with an ignored 10th section. */
	String paramSetChunk(int id)
	{
		ParamSet p = paramSets.get(id);
		StringBuilder b = new StringBuilder("paramSet|" + id + "|" + (id == 0 ? "" : p.parent) + "|" + p.version + "~");
		String sep = "";
		if (id == 0)   // positional, all 80 keys
			for (int k = 0; k < 80; k++, sep = "|")
				b.append(sep).append(paramValue(k, p.config.containsKey(k) ? p.config.get(k) : clientDefault(k)));
		else
			for (Map.Entry<Integer, String> e : p.config.entrySet())
			{
				b.append(sep).append(e.getKey()).append('!').append(paramValue(e.getKey(), e.getValue()));
				sep = "|";
			}
		b.append('~').append(p.zone.length() > 0 ? p.zone + "|" + p.zip : "");
		for (int i = 0; i < 5; i++)   // the lists, with the unused section before the event types
			b.append(i == 2 ? "~~" : "~").append(id == 0 ? String.join("|", lists.get(i)) : "");
		return b.append("~.").toString();
	}

	/** The chain of param set IDs from set 0 down to the given set. */
	List<Integer> paramSetChain(int id)
	{
		List<Integer> chain = new ArrayList<Integer>();
		for (ParamSet p = paramSets.get(id); p != null && !chain.contains(p.id); p = paramSets.get(p.parent))
			chain.add(0, p.id);
		return chain;
	}

	private static String paramValue(int key, String value)
	{
		return key == 72 || key == 78 ? encode(value) : value;   // regexps are MobileDecoded by the client
	}

	/** The client's built-in parameter defaults (ParameterSet.getDefaultValue). */
	private static String clientDefault(int k)
	{
		switch (k)
		{
			case 2: case 3: return "60";
			case 34: case 36: return "30";
			case 35: case 43: case 46: case 47: case 48: case 49: return "1";
			case 37: return "5";
			case 55: return "120";
			case 61: return "-1";
			case 68: return "10";
			case 69: return "Received by: ";
			case 73: return "2";
			case 30: case 70: case 72: case 77: case 78: return "";
			default: return "0";
		}
	}

	/** The JobInfo record of a job; its JS entries are plain JobStopIDs. */
	String jobInfo(Job j)
	{
		boolean done = true;
		for (JobStop s : j.stops)
			done &= s.f[STATUS].equals("C");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 7; i++)
			b.append(clean(i == 3 && done ? "C" : j.f[i])).append('!');
		b.append(j.stops.size()).append('!');
		for (JobStop s : j.stops)
			b.append(s.f[0]).append('!');
		return b.append(clean(j.f[7])).toString();
	}

	/** The piece record (PieceItem). */
	static String piece(String[] p)
	{
		StringBuilder b = new StringBuilder(encode(p[0]));
		for (int i = 1; i < p.length; i++)
			b.append('+').append(clean(p[i]));
		return b.toString();
	}

	/** Makes a value safe to send raw: separators become spaces. */
	static String clean(String s)
	{
		for (char c : "^~|!+".toCharArray())
			s = s.replace(c, ' ');
		return s;
	}

	/** The client's MobileEncode: each of % ^ ~ | ! + becomes % and two upper-case hex digits. */
	static String encode(String s)
	{
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			b.append("%^~|!+".indexOf(c) >= 0 ? "%" + Integer.toHexString(c).toUpperCase() : String.valueOf(c));
		return b.toString();
	}

	/** The client's MobileDecode: %XX becomes the character; a % without two hex digits stays. */
	static String decode(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length())
				try
				{
					c = (char)Integer.parseInt(s.substring(i + 1, i + 3), 16);
					i += 2;
				}
				catch (NumberFormatException e)
				{
					// not an escape: keep the %
				}
			b.append(c);
		}
		return b.toString();
	}
}
